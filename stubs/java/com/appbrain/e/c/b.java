// Stand-in for the AppBrain SDK's config message: a list of packages with their weights.
package com.appbrain.e.c;

public final class b {
	private final String[] packages;
	private final int[] weights;

	/** packages[i] has weight weights[i]. */
	public b(String[] packages, int[] weights) {
		this.packages = packages;
		this.weights = weights;
	}

	/** Number of entries. */
	public int g() {
		return packages.length;
	}

	/** Package name of entry i. */
	public String a(int i) {
		return packages[i];
	}

	/** Weight of entry i. */
	public int g(int i) {
		return weights[i];
	}
}
