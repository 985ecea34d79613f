// Stand-in for Google Play services' GoogleApi base: a context, API descriptor, options and settings.
package f2;

import android.content.Context;

public class i_2 {
    public final Context context;
    public final h3.e0_2 api;
    public final b_2 options;
    public final h_2 settings;

    public i_2(Context context, h3.e0_2 api, b_2 options, h_2 settings) {
        this.context = context;
        this.api = api;
        this.options = options;
        this.settings = settings;
    }
}
