/*
 * Holds a mesh's vertex, texture-coordinate and index data in direct NIO buffers. Subclasses
 * allocate these with the create methods and then fill them with the put methods before any draw.
 * Each draw turns x, y, w and h into a model matrix and multiplies it by the caller's
 * view-projection matrix. It then passes the buffers and the result to a GLSLProgram and draws
 * every index in the buffer; mMatrix and mMVPMatrix are overwritten on each call.
 */
package com.solmedex.wobblemagic.gles;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Mesh {

	protected static final int SIZE_OF_FLOAT = 4;
	protected static final int SIZE_OF_SHORT = 2;

	/**
	 * Model matrix, rebuilt from identity on each draw.
	 */
	protected float[] mMatrix = new float[16];
	/**
	 * Product of the view-projection and mMatrix: multiplyMM leaves a result undefined when it
	 * shares an array with an operand.
	 */
	protected float[] mMVPMatrix = new float[16];
	protected FloatBuffer mVertices;

	private FloatBuffer mTexCoords;
	private ShortBuffer mIndices;

	/**
	 * count is a number of floats, not vertices: four vertices of three components need 12, giving
	 * 48 bytes.
	 */
	protected void createVertices(int count) {
		int size = count * SIZE_OF_FLOAT;
		ByteBuffer buffer = ByteBuffer.allocateDirect(size);
		// Native byte order and direct memory let GL read the buffer as is.
		buffer.order(ByteOrder.nativeOrder());
		mVertices = buffer.asFloatBuffer();
	}

	protected void createTexCoords(int count) {
		int size = count * SIZE_OF_FLOAT;
		ByteBuffer buffer = ByteBuffer.allocateDirect(size);
		buffer.order(ByteOrder.nativeOrder());
		mTexCoords = buffer.asFloatBuffer();
	}

	protected void createIndices(int count) {
		int size = count * SIZE_OF_SHORT;
		ByteBuffer buffer = ByteBuffer.allocateDirect(size);
		buffer.order(ByteOrder.nativeOrder());
		mIndices = buffer.asShortBuffer();
	}

	protected void putVertices(float[] data) {
		// put leaves the position at the end of the data; rewinding to 0 lets GL read from the
		// first element.
		mVertices.put(data).position(0);
	}

	protected void putTexCoords(float[] data) {
		mTexCoords.put(data).position(0);
	}

	protected void putIndices(short[] data) {
		mIndices.put(data).position(0);
	}

	public void onDraw(GLSLProgram program, int textureHandle, float x, float y,
			float w, float h, float[] vpMatrix) {
		onDrawTriangles(program, textureHandle, x, y, w, h, vpMatrix);
	}

	public void onDrawTriangles(GLSLProgram program, int textureHandle,
			float x, float y, float w, float h, float[] vpMatrix) {
		Matrix.setIdentityM(mMatrix, 0);
		Matrix.translateM(mMatrix, 0, x, y, 0.0f);
		Matrix.scaleM(mMatrix, 0, w, h, 0.0f);
		// vpMatrix times mMatrix, so the model transform is applied to each vertex first.
		Matrix.multiplyMM(mMVPMatrix, 0, vpMatrix, 0, mMatrix, 0);

		program.use();
		program.useTexture(textureHandle);
		program.sendVertices(mVertices);
		program.sendTexCoords(mTexCoords);
		program.sendMVPMatrix(mMVPMatrix, 0);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndices.capacity(),
				GLES20.GL_UNSIGNED_SHORT, mIndices);
		program.disableAttributes();
	}

	/**
	 * Sends no texture coordinates and joins the indexed vertices into a closed outline.
	 */
	public void onDrawLines(GLSLProgram program, int textureHandle, float x,
			float y, float w, float h, float[] vpMatrix) {
		Matrix.setIdentityM(mMatrix, 0);
		Matrix.translateM(mMatrix, 0, x, y, 0.0f);
		Matrix.scaleM(mMatrix, 0, w, h, 0.0f);
		Matrix.multiplyMM(mMVPMatrix, 0, vpMatrix, 0, mMatrix, 0);

		program.use();
		program.useTexture(textureHandle);
		program.sendVertices(mVertices);
		program.sendMVPMatrix(mMVPMatrix, 0);
		GLES20.glDrawElements(GLES20.GL_LINE_LOOP, mIndices.capacity(),
				GLES20.GL_UNSIGNED_SHORT, mIndices);
		program.disableAttributes();
	}
}
