// Stand-in for the AppBrain SDK's helper that tells whether a package is installed.
package cmn;

import android.content.Context;
import android.content.pm.PackageManager;

public final class g {
	private g() {
	}

	public static boolean a(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
