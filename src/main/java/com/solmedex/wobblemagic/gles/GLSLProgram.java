/*
 * Builds and drives one OpenGL ES 2.0 shader program. Vertex and fragment sources are read from
 * "shaders/" in the assets, joined from a semicolon list, and compiled. link then joins the two
 * into a program and looks up four fixed names: aPosition, aTexCoord, uTexture and uMVPMatrix.
 * After that, a draw goes through use, useTexture, sendVertices, sendTexCoords and sendMVPMatrix,
 * and disableAttributes runs at the end. Every call needs a current GL context on the calling
 * thread.
 */
package com.solmedex.wobblemagic.gles;

import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;

public class GLSLProgram {
    private static final String TAG = "GLSLProgram";

    private int mVertexShader;
    private int mFragmentShader;
    private int mProgram;
    private int mTextureLocation;
    private int mPositionLocation;
    private int mTexCoordLocation;
    private int mMVPMatrixLocation;

    /**
     * Zero handles mean "not created"; -1 locations mean "not looked up", which is also what GL
     * returns for names it cannot find.
     */
    public GLSLProgram() {
        mVertexShader = 0;
        mFragmentShader = 0;
        mProgram = 0;
        mTextureLocation = -1;
        mPositionLocation = -1;
        mTexCoordLocation = -1;
        mMVPMatrixLocation = -1;
    }

    /**
     * A compile failure leaves the handle at 0, which link later rejects with an exception.
     */
    public void compileVertexShader(AssetManager assetManager, String fileNames) {
        mVertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        if (mVertexShader == 0) {
            throw new RuntimeException("Error creating vertex shader handle");
        }
        mVertexShader = compileShader(mVertexShader, buildShaderSource(assetManager, fileNames, ".vsh"));
    }

    public void compileFragmentShader(AssetManager assetManager, String fileNames) {
        mFragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        if (mFragmentShader == 0) {
            throw new RuntimeException("Error creating fragment shader handle");
        }
        mFragmentShader = compileShader(mFragmentShader, buildShaderSource(assetManager, fileNames, ".fsh"));
    }

    /**
     * fileNames lists asset base names separated by ";" and ext is added to each. For example,
     * "common;wobble" with ".vsh" reads shaders/common.vsh, then shaders/wobble.vsh, in that
     * order.
     */
    private String buildShaderSource
            (AssetManager assetManager, String fileNames, String ext) {
        String[] names = fileNames.split(";");
        StringBuilder builder = new StringBuilder();

        for (String file : names) {
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(assetManager.open("shaders/" + file + ext)));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                    builder.append('\n');
                }
                reader.close();
            } catch (FileNotFoundException e) {
                Log.e(TAG, String.format("Failed to open file: %s", file), e);
            } catch (IOException e) {
                Log.e(TAG, String.format("IO exception in file: %s", file), e);
            }
        }

        return builder.toString();
    }

    /**
     * Returns the same handle on success. On failure it logs the source with the compiler log,
     * deletes the shader, and returns 0.
     */
    private int compileShader(int shader, String code) {
        int[] result = new int[1];

        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, result, 0);
        if (result[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            Log.e(TAG, String.format("Compile error in code:\"\n%s\n\"\nlog:\n%s\n@END", code, log));

            GLES20.glDeleteShader(shader);
            shader = 0;
        }

        return shader;
    }

    /**
     * Both shaders must have compiled first, or it throws. A link failure returns false with
     * mProgram set to 0, and both shaders are deleted.
     */
    public boolean link() {
        if (mVertexShader == 0)
            throw new RuntimeException("Linking a shader program with no vertex shader");
        if (mFragmentShader == 0)
            throw new RuntimeException("Linking a shader program with no fragment shader");

        mProgram = GLES20.glCreateProgram();
        if (mProgram == 0) {
            throw new RuntimeException("Failed to create glsl program handle");
        }

        int[] result = new int[1];
        GLES20.glAttachShader(mProgram, mVertexShader);
        GLES20.glAttachShader(mProgram, mFragmentShader);
        GLES20.glLinkProgram(mProgram);

        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, result, 0);
        if (result[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(mProgram);
            Log.e(TAG, String.format("Link error(%d): \"%s\"", mProgram, log));

            GLES20.glDeleteShader(mVertexShader);
            GLES20.glDeleteShader(mFragmentShader);
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;

            return false;
        }

        // These locations are looked up once per successful link; the send and texture methods
        // below rely on them.
        mPositionLocation = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordLocation = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mTextureLocation = GLES20.glGetUniformLocation(mProgram, "uTexture");
        mMVPMatrixLocation = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

        return true;
    }

    public void use() {
        GLES20.glUseProgram(mProgram);
    }

    /**
     * Always uses texture unit 0 and points the sampler uniform at that unit.
     */
    public void useTexture(int texHandle) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texHandle);
        GLES20.glUniform1i(mTextureLocation, 0);
    }

    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(mProgram, name);
    }

    /**
     * Three floats per vertex, tightly packed (stride 0).
     */
    public void sendVertices(FloatBuffer vertices) {
        GLES20.glEnableVertexAttribArray(mPositionLocation);
        GLES20.glVertexAttribPointer
                (mPositionLocation, 3, GLES20.GL_FLOAT, false,
                        0, vertices);
    }

    /**
     * Two floats per vertex, tightly packed (stride 0).
     */
    public void sendTexCoords(FloatBuffer texCoords) {
        GLES20.glEnableVertexAttribArray(mTexCoordLocation);
        GLES20.glVertexAttribPointer
                (mTexCoordLocation, 2, GLES20.GL_FLOAT, false,
                        0, texCoords);
    }

    /**
     * Turns off both attribute arrays so they do not stay enabled for later draws.
     */
    public void disableAttributes() {
        GLES20.glDisableVertexAttribArray(mPositionLocation);
        GLES20.glDisableVertexAttribArray(mTexCoordLocation);
    }

    /**
     * Uploads one 4x4 matrix that starts at offset. Transpose is false, as OpenGL ES 2.0 requires.
     */
    public void sendMVPMatrix(float[] matrices, int offset) {
        GLES20.glUniformMatrix4fv(mMVPMatrixLocation, 1, false, matrices, offset);
    }
}
