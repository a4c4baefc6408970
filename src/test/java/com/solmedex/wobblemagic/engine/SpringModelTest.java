package com.solmedex.wobblemagic.engine;

import static org.junit.Assert.*;

import com.solmedex.wobblemagic.wobble.WobbleTarget;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native spring model as the renderers call it. Mesh 400x200, gap 20: 21x11 points. */
@RunWith(RobolectricTestRunner.class)
public class SpringModelTest {
	static {
		// The app loads it before the first model: WobbleActivity and the renderers do.
		System.loadLibrary("springmodel");
	}

	/** Index of the x of point (5,5), the centre of the first area. */
	static final int C = 3 * (5 * 21 + 5);

	/** Areas of radius 2 points around points (5,5), sensitivity 90, and (15,5), sensitivity 0. */
	static CSpringModelJNIInterface model() {
		CSpringModelJNIInterface m = new CSpringModelJNIInterface();
		m.create(0, 0, 400, 200);
		WobbleTarget a = new WobbleTarget(40, 80, 50, 90), b = new WobbleTarget(80, 80, 50, 0);
		a.moveTo(100, 100);
		b.moveTo(300, 100);
		m.setWobbleAreaFromContainer(Arrays.asList(a, b), null, 400, 200, 200);
		m.updateVertexArray();
		return m;
	}

	/** action 0: down, 1: move, 2: up. */
	static void touch(CSpringModelJNIInterface m, int action, float x, float y) {
		CTouchEvent[] t = {new CTouchEvent()};
		t[0].curPt.set(x, y);
		if (action == 0) m.HoldVertex(t, 1);
		else if (action == 1) m.HoldVertexMove(t, 1);
		else m.UnHoldVertex(t, 1);
	}

	static float[] step(CSpringModelJNIInterface m, int n) {
		for (int i = 0; i < n; i++)
			m.updateSpringModel();
		m.updateVertexArray();
		return m.m_RealVertices;
	}

	/** Whether grid point (i,j) is off its rest place. */
	static boolean moved(float[] rest, float[] v, int i, int j) {
		int p = 3 * (j * 21 + i);
		return rest[p] != v[p] || rest[p + 1] != v[p + 1];
	}

	/** How many of the 13 points of each area moved; every point outside them must be at rest. */
	static String movedInAreas(float[] rest, float[] v) {
		int[] n = new int[2];
		for (int j = 0; j < 11; j++)
			for (int i = 0; i < 21; i++)
				if (Math.hypot(i - 5 - 10 * (i / 11), j - 5) <= 2)
					n[i / 11] += moved(rest, v, i, j) ? 1 : 0;
				else
					assertFalse(i + "," + j, moved(rest, v, i, j));
		return n[0] + " " + n[1];
	}

	@Test
	public void dragPullsNeighboursOnlyInItsAreaAndSettlesAfterRelease() {
		CSpringModelJNIInterface m = model();
		float[] rest = m.m_RealVertices;
		touch(m, 0, 101, 99);
		touch(m, 1, 131, 89);
		float[] v = step(m, 5);
		assertEquals(130, v[C], 0.01);
		assertEquals(90, v[C + 1], 0.01);
		assertEquals("13 0", movedInAreas(rest, v));
		touch(m, 2, 131, 89);
		assertArrayEquals(rest, step(m, 3000), 0);
	}

	@Test
	public void shakeMovesOnlyAreasWithSensitivity() {
		CSpringModelJNIInterface m = model();
		float[] rest = m.m_RealVertices;
		m.setShakePower(new float[] {4, 2});
		assertEquals("13 0", movedInAreas(rest, step(m, 2)));
	}

	@Test
	public void instancesDoNotDisturbEachOther() {
		CSpringModelJNIInterface a = model();
		touch(a, 0, 100, 100);
		touch(a, 1, 120, 100);
		CSpringModelJNIInterface b = model();
		float[] rest = b.m_RealVertices;
		assertArrayEquals(rest, step(b, 3), 0);
		assertEquals(120, step(a, 1)[C], 0.01);
		touch(b, 0, 100, 100);
		touch(b, 1, 100, 140);
		touch(a, 2, 120, 100);
		float[] va = step(a, 3000), vb = step(b, 1);
		assertArrayEquals(rest, va, 0);
		assertEquals(100, vb[C], 0.01);
		assertEquals(140, vb[C + 1], 0.01);
	}

	/** Renderers on their own GL threads make, use and drop models at the same time. */
	@Test
	public void instancesOnTwoThreads() throws Exception {
		AtomicBoolean lost = new AtomicBoolean();
		Runnable gl = () -> {
			for (int i = 0; i < 3000; i++) {
				CSpringModelJNIInterface m = new CSpringModelJNIInterface();
				m.create(0, 0, 40, 40);
				if (m.getWNum() != 3) lost.set(true);
				if (i % 100 == 0) System.gc();
			}
		};
		Thread other = new Thread(gl);
		other.start();
		gl.run();
		other.join();
		assertFalse(lost.get());
	}
}
