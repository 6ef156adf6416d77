package com.calvodex.adssp.passwordselfservice;

// Each field is named after the resource id value it holds.
public abstract class ResourceIds {
    /**
     * These fields are neither final nor compile-time constants, so they cannot be used as switch
     * case labels, and any code can reassign them at runtime. A reassigned field would then hold a
     * value that no longer matches its name. Keep the name and the value in step when either
     * changes: resource2131755391 must hold 2131755391.
     */
    public static int resource2131755391 = 2131755391;
    public static int resource2131756751 = 2131756751;
    public static int resource2131755630 = 2131755630;
    public static int resource2131755769 = 2131755769;
    public static int resource2131755912 = 2131755912;
    public static int resource2131756559 = 2131756559;
    
    public static int resource2131755401 = 2131755401;
    public static int resource2131756761 = 2131756761;
    public static int resource2131755632 = 2131755632;
    public static int resource2131755784 = 2131755784;
    public static int resource2131755916 = 2131755916;
    public static int resource2131756567 = 2131756567;
    
    public static int resource2131755425 = 2131755425;
    public static int resource2131756762 = 2131756762;
    public static int resource2131755635 = 2131755635;
    public static int resource2131755792 = 2131755792;
    public static int resource2131755919 = 2131755919;
    public static int resource2131756568 = 2131756568;
    
    public static int resource2131755437 = 2131755437;
    public static int resource2131756763 = 2131756763;
    public static int resource2131755636 = 2131755636;
    public static int resource2131755795 = 2131755795;
    public static int resource2131756808 = 2131756808;
    public static int resource2131756569 = 2131756569;
    
    public static int resource2131755490 = 2131755490;
    public static int resource2131756764 = 2131756764;
    public static int resource2131755653 = 2131755653;
    public static int resource2131755796 = 2131755796;
    public static int resource2131756809 = 2131756809;
    public static int resource2131756594 = 2131756594;
    
    public static int resource2131755492 = 2131755492;
    public static int resource2131756765 = 2131756765;
    public static int resource2131755654 = 2131755654;
    public static int resource2131755797 = 2131755797;
    public static int resource2131756810 = 2131756810;
    /**
     * This holds the largest value in the class, 2131757533; the next largest is 2131756819.
     */
    public static int resource2131757533 = 2131757533;
    
    public static int resource2131755459 = 2131755459;
    public static int resource2131756766 = 2131756766;
    public static int resource2131755669 = 2131755669;
    public static int resource2131755798 = 2131755798;
    public static int resource2131755937 = 2131755937;
    
    public static int resource2131755469 = 2131755469;
    public static int resource2131755571 = 2131755571;
    public static int resource2131755670 = 2131755670;
    public static int resource2131755799 = 2131755799;
    public static int resource2131755938 = 2131755938;
    
    public static int resource2131755472 = 2131755472;
    public static int resource2131755572 = 2131755572;
    public static int resource2131756788 = 2131756788;
    public static int resource2131755800 = 2131755800;
    public static int resource2131756719 = 2131756719;
    
    public static int resource2131756715 = 2131756715;
    public static int resource2131755573 = 2131755573;
    public static int resource2131755671 = 2131755671;
    public static int resource2131755803 = 2131755803;
    public static int resource2131756720 = 2131756720;
    
    public static int resource2131755505 = 2131755505;
    public static int resource2131755574 = 2131755574;
    public static int resource2131755674 = 2131755674;
    public static int resource2131755805 = 2131755805;
    public static int resource2131756721 = 2131756721;
    
    public static int resource2131755507 = 2131755507;
    public static int resource2131756768 = 2131756768;
    public static int resource2131755677 = 2131755677;
    public static int resource2131755806 = 2131755806;
    public static int resource2131756722 = 2131756722;
    
    public static int resource2131755511 = 2131755511;
    public static int resource2131756769 = 2131756769;
    public static int resource2131755682 = 2131755682;
    public static int resource2131755808 = 2131755808;
    public static int resource2131756723 = 2131756723;
    
    public static int resource2131755513 = 2131755513;
    public static int resource2131756770 = 2131756770;
    public static int resource2131755683 = 2131755683;
    public static int resource2131755838 = 2131755838;
    public static int resource2131756724 = 2131756724;
    
    public static int resource2131755515 = 2131755515;
    public static int resource2131756771 = 2131756771;
    public static int resource2131755684 = 2131755684;
    public static int resource2131755839 = 2131755839;
    public static int resource2131756812 = 2131756812;
    
    public static int resource2131756727 = 2131756727;
    public static int resource2131756774 = 2131756774;
    public static int resource2131755685 = 2131755685;
    public static int resource2131756799 = 2131756799;
    public static int resource2131756813 = 2131756813;
    
    public static int resource2131755516 = 2131755516;
    public static int resource2131756775 = 2131756775;
    public static int resource2131755713 = 2131755713;
    public static int resource2131756802 = 2131756802;
    public static int resource2131756814 = 2131756814;
    
    public static int resource2131755517 = 2131755517;
    public static int resource2131755576 = 2131755576;
    public static int resource2131755714 = 2131755714;
    public static int resource2131755842 = 2131755842;
    public static int resource2131756815 = 2131756815;
    
    public static int resource2131755518 = 2131755518;
    public static int resource2131755577 = 2131755577;
    public static int resource2131756792 = 2131756792;
    public static int resource2131756803 = 2131756803;
    public static int resource2131756817 = 2131756817;
    
    public static int resource2131755519 = 2131755519;
    public static int resource2131755578 = 2131755578;
    public static int resource2131755715 = 2131755715;
    public static int resource2131755844 = 2131755844;
    public static int resource2131755943 = 2131755943;
    
    public static int resource2131756729 = 2131756729;
    public static int resource2131755579 = 2131755579;
    public static int resource2131755717 = 2131755717;
    public static int resource2131755859 = 2131755859;
    public static int resource2131755944 = 2131755944;
    
    public static int resource2131755521 = 2131755521;
    public static int resource2131756777 = 2131756777;
    public static int resource2131755720 = 2131755720;
    public static int resource2131755928 = 2131755928;
    public static int resource2131755946 = 2131755946;
    
    public static int resource2131756730 = 2131756730;
    public static int resource2131756778 = 2131756778;
    public static int resource2131755725 = 2131755725;
    public static int resource2131755929 = 2131755929;
    public static int resource2131755947 = 2131755947;
    
    public static int resource2131755522 = 2131755522;
    public static int resource2131756779 = 2131756779;
    public static int resource2131755726 = 2131755726;
    public static int resource2131755933 = 2131755933;
    public static int resource2131755948 = 2131755948;
    
    public static int resource2131756731 = 2131756731;
    public static int resource2131756780 = 2131756780;
    public static int resource2131755728 = 2131755728;
    public static int resource2131755934 = 2131755934;
    public static int resource2131755949 = 2131755949;
    
    public static int resource2131756732 = 2131756732;
    public static int resource2131756781 = 2131756781;
    public static int resource2131755729 = 2131755729;
    public static int resource2131755935 = 2131755935;
    public static int resource2131755950 = 2131755950;
    
    /**
     * This holds the smallest value in the class, 2131755094.
     */
    public static int resource2131755094 = 2131755094;
    public static int resource2131756733 = 2131756733;
    public static int resource2131756782 = 2131756782;
    public static int resource2131755731 = 2131755731;
    public static int resource2131755861 = 2131755861;
    public static int resource2131755952 = 2131755952;
    
    public static int resource2131755100 = 2131755100;
    public static int resource2131756735 = 2131756735;
    public static int resource2131756783 = 2131756783;
    public static int resource2131755732 = 2131755732;
    public static int resource2131756804 = 2131756804;
    public static int resource2131755953 = 2131755953;
    
    public static int resource2131755102 = 2131755102;
    public static int resource2131756736 = 2131756736;
    public static int resource2131756784 = 2131756784;
    public static int resource2131756795 = 2131756795;
    public static int resource2131755867 = 2131755867;
    public static int resource2131755954 = 2131755954;
    
    public static int resource2131755103 = 2131755103;
    public static int resource2131756737 = 2131756737;
    public static int resource2131755580 = 2131755580;
    public static int resource2131755733 = 2131755733;
    public static int resource2131755870 = 2131755870;
    public static int resource2131755961 = 2131755961;
    
    public static int resource2131755104 = 2131755104;
    public static int resource2131755524 = 2131755524;
    public static int resource2131755583 = 2131755583;
    public static int resource2131755747 = 2131755747;
    public static int resource2131755879 = 2131755879;
    public static int resource2131755962 = 2131755962;
    
    public static int resource2131755105 = 2131755105;
    public static int resource2131755527 = 2131755527;
    public static int resource2131755584 = 2131755584;
    public static int resource2131755750 = 2131755750;
    public static int resource2131755883 = 2131755883;
    public static int resource2131755964 = 2131755964;
    
    public static int resource2131755111 = 2131755111;
    public static int resource2131755529 = 2131755529;
    public static int resource2131755585 = 2131755585;
    public static int resource2131755751 = 2131755751;
    public static int resource2131755884 = 2131755884;
    public static int resource2131755965 = 2131755965;
    
    public static int resource2131755112 = 2131755112;
    public static int resource2131755532 = 2131755532;
    public static int resource2131755587 = 2131755587;
    public static int resource2131755752 = 2131755752;
    public static int resource2131756806 = 2131756806;
    public static int resource2131755967 = 2131755967;
    
    public static int resource2131756687 = 2131756687;
    public static int resource2131755533 = 2131755533;
    public static int resource2131755589 = 2131755589;
    public static int resource2131755753 = 2131755753;
    public static int resource2131755885 = 2131755885;
    public static int resource2131755968 = 2131755968;
    
    public static int resource2131756688 = 2131756688;
    public static int resource2131755534 = 2131755534;
    public static int resource2131755591 = 2131755591;
    public static int resource2131755754 = 2131755754;
    public static int resource2131755886 = 2131755886;
    public static int resource2131755970 = 2131755970;
    
    public static int resource2131755144 = 2131755144;
    public static int resource2131755536 = 2131755536;
    public static int resource2131755592 = 2131755592;
    public static int resource2131755755 = 2131755755;
    public static int resource2131755889 = 2131755889;
    public static int resource2131755973 = 2131755973;
    
    public static int resource2131755145 = 2131755145;
    public static int resource2131755537 = 2131755537;
    public static int resource2131755597 = 2131755597;
    public static int resource2131755756 = 2131755756;
    public static int resource2131755893 = 2131755893;
    public static int resource2131755983 = 2131755983;
    
    public static int resource2131755148 = 2131755148;
    public static int resource2131755539 = 2131755539;
    public static int resource2131755598 = 2131755598;
    public static int resource2131755763 = 2131755763;
    public static int resource2131755894 = 2131755894;
    public static int resource2131755986 = 2131755986;
    
    public static int resource2131755149 = 2131755149;
    public static int resource2131755540 = 2131755540;
    public static int resource2131755599 = 2131755599;
    public static int resource2131755764 = 2131755764;
    public static int resource2131755895 = 2131755895;
    public static int resource2131756007 = 2131756007;
    
    public static int resource2131755150 = 2131755150;
    public static int resource2131755542 = 2131755542;
    public static int resource2131755600 = 2131755600;
    public static int resource2131755765 = 2131755765;
    public static int resource2131755896 = 2131755896;
    public static int resource2131756818 = 2131756818;
    
    public static int resource2131755156 = 2131755156;
    public static int resource2131755544 = 2131755544;
    public static int resource2131755604 = 2131755604;
    public static int resource2131756796 = 2131756796;
    public static int resource2131755897 = 2131755897;
    public static int resource2131756819 = 2131756819;
    
    public static int resource2131755159 = 2131755159;
    public static int resource2131755545 = 2131755545;
    public static int resource2131755605 = 2131755605;
    public static int resource2131755770 = 2131755770;
    public static int resource2131755899 = 2131755899;
    public static int resource2131756029 = 2131756029;
    
    public static int resource2131755162 = 2131755162;
    public static int resource2131755547 = 2131755547;
    public static int resource2131755606 = 2131755606;
    public static int resource2131755771 = 2131755771;
    public static int resource2131756807 = 2131756807;
    public static int resource2131756466 = 2131756466;
    
    public static int resource2131755164 = 2131755164;
    public static int resource2131755549 = 2131755549;
    public static int resource2131755608 = 2131755608;
    public static int resource2131755772 = 2131755772;
    public static int resource2131755901 = 2131755901;
    public static int resource2131756468 = 2131756468;
    
    public static int resource2131755170 = 2131755170;
    public static int resource2131755550 = 2131755550;
    public static int resource2131755610 = 2131755610;
    public static int resource2131755773 = 2131755773;
    public static int resource2131755902 = 2131755902;
    public static int resource2131756469 = 2131756469;
    
    public static int resource2131755173 = 2131755173;
    public static int resource2131755551 = 2131755551;
    public static int resource2131755612 = 2131755612;
    public static int resource2131755774 = 2131755774;
    public static int resource2131755903 = 2131755903;
    public static int resource2131756470 = 2131756470;
    
    public static int resource2131755253 = 2131755253;
    public static int resource2131755552 = 2131755552;
    public static int resource2131755614 = 2131755614;
    public static int resource2131755775 = 2131755775;
    public static int resource2131755905 = 2131755905;
    public static int resource2131756478 = 2131756478;
    
    public static int resource2131755298 = 2131755298;
    public static int resource2131755568 = 2131755568;
    public static int resource2131755624 = 2131755624;
    public static int resource2131755776 = 2131755776;
    public static int resource2131755906 = 2131755906;
    public static int resource2131756518 = 2131756518;
    
    public static int resource2131755299 = 2131755299;
    public static int resource2131756746 = 2131756746;
    public static int resource2131755625 = 2131755625;
    public static int resource2131755777 = 2131755777;
    public static int resource2131755908 = 2131755908;
    public static int resource2131756545 = 2131756545;
    
    public static int resource2131756714 = 2131756714;
    public static int resource2131755570 = 2131755570;
    public static int resource2131755626 = 2131755626;
    public static int resource2131755779 = 2131755779;
    public static int resource2131755909 = 2131755909;
    public static int resource2131756557 = 2131756557;
    
    public static int resource2131755347 = 2131755347;
    public static int resource2131756750 = 2131756750;
    public static int resource2131755629 = 2131755629;
    public static int resource2131755780 = 2131755780;
    public static int resource2131755910 = 2131755910;
    public static int resource2131756558 = 2131756558;
}
