/*
 * The start command (see README): starts the stand-in server and the app from its phone launcher
 * (adHomeScreen) or its tablet launcher (adMainFragment) under Robolectric with the host, prints
 * the app's log lines, saves a PNG of each screen it shows in target/screens, and ends by itself
 * after app.seconds. With app.login=user/password it types them into the login screen once.
 */
package stub;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import ipot.android.app.R;
import ipot.android.app.adHomeScreen;
import ipot.android.app.adLoginUser;
import ipot.android.app.adMainFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.host.Host;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void run() throws Exception {
		long end = System.currentTimeMillis() + 1000L * Long.getLong("app.seconds", 60);
		StubServer server = Run.server();
		System.out.println("stand-in server: plain port " + server.plainPort() + ", TLS port " + server.tlsPort());
		List<String> log = Run.log();
		Host host = Run.app(server, TABLET ? adMainFragment.class : adHomeScreen.class, log, true);
		File dir = new File("target/screens");
		dir.mkdirs();
		Activity shown = null;
		int n = 0;
		String[] login = System.getProperty("app.login", "").split("/");
		while (System.currentTimeMillis() < end) {
			host.run(1000);
			Activity top = host.top();
			if (top instanceof adLoginUser && top == shown && login.length == 2) {
				((EditText) top.findViewById(R.id.ED_LUL_UID)).setText(login[0]);
				((EditText) top.findViewById(R.id.ED_LUL_PWD)).setText(login[1]);
				top.findViewById(R.id.B_LUL_OK).performClick();
				login = new String[0];
			}
			if (top != null && top != shown) {
				shown = top;
				File png = new File(dir, String.format("%02d-%s.png", ++n, top.getClass().getSimpleName()));
				save(top.getWindow().getDecorView(), png);
				System.out.println("SCREEN: " + top.getClass().getSimpleName() + " -> " + png);
			}
		}
		if (shown != null) {
			File png = new File(dir, String.format("%02d-%s-end.png", ++n, shown.getClass().getSimpleName()));
			save(shown.getWindow().getDecorView(), png);
			System.out.println("SCREEN: " + shown.getClass().getSimpleName() + " at the end -> " + png);
		}
		host.close();
		server.stop();
	}

	static final boolean TABLET = "tablet".equals(System.getProperty("app.launcher"));

	/** Saves the screen as a phone (480 x 800) or a tablet in landscape (1280 x 800) shows it. */
	static void save(View v, File png) throws Exception {
		try (FileOutputStream out = new FileOutputStream(png)) {
			draw(v, TABLET ? 1280 : 480, 800).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Lays the view out at w x h and draws it. */
	public static Bitmap draw(View v, int w, int h) {
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}
}
