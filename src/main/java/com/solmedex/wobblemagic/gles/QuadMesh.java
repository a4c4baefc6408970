package com.solmedex.wobblemagic.gles;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Has only a private constructor, so it cannot be derived from. The shared
 * instance is obtained with the static method <code>getMesh()</code>.
 */
public class QuadMesh extends Mesh {
	private static QuadMesh sMesh = null;
	private static ShortBuffer mBoxIndices;

	/**
	 * Created on first call and shared afterwards.
	 */
	public static QuadMesh getMesh() {
		if (sMesh == null)
			sMesh = new QuadMesh();

		return sMesh;
	}

	private QuadMesh() {
		// 4 vertices of 3 floats, 4 texture coordinates of 2 floats, and 2 triangles of 3 indices.
		createVertices(4 * 3);
		createTexCoords(4 * 2);
		createIndices(6);

		// Unit square centred on the origin, so x,y in the draw calls are its centre and w,h its
		// size.
		float[] vertices = new float[] { -0.5f, 0.5f, 0.9f, // top left
				0.5f, 0.5f, 0.9f, // top right
				-0.5f, -0.5f, 0.9f, // bottom left
				0.5f, -0.5f, 0.9f, // bottom right
		};

		// v runs from 0 at the top to 1 at the bottom.
		float[] texcoords = new float[] { 0.0f, 0.0f, // top left
				1.0f, 0.0f, // top right
				0.0f, 1.0f, // bottom left
				1.0f, 1.0f, // bottom right
		};

		short[] indices = new short[] { 0, 2, 1, 2, 1, 3, // q1
		};

		putVertices(vertices);
		putTexCoords(texcoords);
		putIndices(indices);

		// 8 bytes hold 4 shorts; the order top left, bottom left, bottom right, top right traces
		// the border with no diagonal.
		mBoxIndices = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder())
				.asShortBuffer();
		mBoxIndices.put(new short[] { 0, 2, 3, 1 }).position(0);
	}

	/**
	 * Untextured outline of the quad.
	 */
	public void onDrawBox(GLSLProgram program, float x, float y, float w,
			float h, float[] vpMatrix) {
		Matrix.setIdentityM(mMatrix, 0);
		Matrix.translateM(mMatrix, 0, x, y, 0.0f);
		Matrix.scaleM(mMatrix, 0, w, h, 0.0f);
		Matrix.multiplyMM(mMVPMatrix, 0, vpMatrix, 0, mMatrix, 0);

		program.use();
		program.sendVertices(mVertices);
		program.sendMVPMatrix(mMVPMatrix, 0);
		GLES20.glDrawElements(GLES20.GL_LINE_LOOP, mBoxIndices.capacity(),
				GLES20.GL_UNSIGNED_SHORT, mBoxIndices);
		program.disableAttributes();
	}
}
