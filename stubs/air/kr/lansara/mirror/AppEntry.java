// Stand-in for the AIR app's entry activity, which the AIR packager makes: the launcher activity
// that the runtime binds the extension's context to.
package air.kr.lansara.mirror;

import android.app.Activity;

public class AppEntry extends Activity {
}
