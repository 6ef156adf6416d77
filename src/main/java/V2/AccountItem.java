package V2;

import android.os.Parcel;
import android.os.Parcelable;

/** An account of the list picker's account mode (the caller's "accountList"): its name and whether it is chosen. */
public class AccountItem implements Parcelable {
    public String name;
    public boolean selected;

    public static final Creator<AccountItem> CREATOR = new Creator<AccountItem>() {
        @Override
        public AccountItem createFromParcel(Parcel in) {
            return new AccountItem().read(in);
        }

        @Override
        public AccountItem[] newArray(int size) {
            return new AccountItem[size];
        }
    };

    /** Fills this item from what writeToParcel wrote (also for QuestionItem). */
    protected AccountItem read(Parcel in) {
        name = in.readString();
        selected = in.readInt() != 0;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeInt(selected ? 1 : 0);
    }
}
