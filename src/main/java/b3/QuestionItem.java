package b3;

import android.os.Parcel;

import V2.AccountItem;

/** A security question of the list picker's question mode (the caller's "questions"): its text in name, selected when a slot already holds it. */
public class QuestionItem extends AccountItem {
    public static final Creator<QuestionItem> CREATOR = new Creator<QuestionItem>() {
        @Override
        public QuestionItem createFromParcel(Parcel in) {
            return (QuestionItem) new QuestionItem().read(in);
        }

        @Override
        public QuestionItem[] newArray(int size) {
            return new QuestionItem[size];
        }
    };
}
