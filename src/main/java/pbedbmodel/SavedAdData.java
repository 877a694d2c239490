package pbedbmodel;

import com.orm.SugarRecord;

/** The ad settings last fetched from the app's server (one row, id 1). */
public class SavedAdData extends SugarRecord {
    public String id;
    public String recycle_ad;
    public String reward_ad;
    public String terms_and_condition;
    public String artUrl;

    public SavedAdData() {
    }

    public SavedAdData(String id, String recycle_ad, String reward_ad, String terms_and_condition,
                       String artUrl) {
        this.id = id;
        this.recycle_ad = recycle_ad;
        this.reward_ad = reward_ad;
        this.terms_and_condition = terms_and_condition;
        this.artUrl = artUrl;
    }

    /** The row's id is the settings' own id, so a later fetch replaces the same row. */
    @Override
    public long save() {
        setId(Long.valueOf(id));
        return super.save();
    }
}
