// Stand-in for the AppBrain SDK's listener that receives a loaded config (null if none).
package cmn;

import com.appbrain.e.c.b;

public interface l {
	void a(b config);
}
