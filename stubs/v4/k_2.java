// Stand-in for Flutter's FlutterActivity: creates the engine in onCreate and hands it to f(engine).
package v4;

import android.app.Activity;
import android.os.Bundle;

import w4.c_2;

public class k_2 extends Activity {
    public c_2 engine;
    /** The hosted FlutterFragment; this activity hosts the engine itself, so there is none. */
    public j_2 F;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new c_2(this);
        f(engine);
    }

    /** configureFlutterEngine. */
    public void f(c_2 flutterEngine) {
    }

    /** The fragment manager: this activity. */
    public k_2 o() {
        return this;
    }

    /** findFragmentByTag: no fragments are hosted. */
    public Object C(String tag) {
        return null;
    }
}
