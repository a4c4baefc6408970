// Stand-in for the AppBrain SDK's config request message; it carries nothing here.
package com.appbrain.e.c;

public final class f {
	private f() {
	}

	public static a p() {
		return new a();
	}

	/** Builder of the request. */
	public static final class a {
		a() {
		}

		public f d() {
			return new f();
		}
	}
}
