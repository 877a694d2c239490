package pbedbmodel;

import com.orm.SugarRecord;

/** The app's own ad entry from the app's server (one row, id 1). */
public class AppAdData extends SugarRecord {
    public String appName;
    public int code;

    public AppAdData() {
    }

    public AppAdData(String appName, int code) {
        this.appName = appName;
        this.code = code;
    }
}
