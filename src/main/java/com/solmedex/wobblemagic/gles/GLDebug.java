/*
 * Reports and clears pending OpenGL ES errors by logging each flag's name; nothing is thrown. It
 * must run on the thread that owns the GL context.
 */
package com.solmedex.wobblemagic.gles;

import android.opengl.GLES20;
import android.util.Log;

public class GLDebug {
    public static void checkError() {
        int error = GLES20.glGetError();
        // glGetError returns one recorded flag per call and clears it, so the loop drains every
        // queued error until it reads zero. Flags not listed here end the pass without a log line.
        while(error != 0)
        {
            switch(error){
            case GLES20.GL_NO_ERROR:
                Log.e(GLDebug.class.getName(), "This shoud never happen, GL_NO_ERROR");
                break;
            case  GLES20.GL_INVALID_ENUM:
                Log.e(GLDebug.class.getName(), "GL_INVALID_ENUM");
                break;
            case GLES20.GL_INVALID_VALUE:
                Log.e(GLDebug.class.getName(), "GL_INVALID_VALUE");
                break;
            case GLES20.GL_INVALID_OPERATION:
                Log.e(GLDebug.class.getName(), "GL_INVALID_OPERATION");
                break;
            case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION:
                Log.e(GLDebug.class.getName(), "GL_INVALID_FRAMEBUFFER_OPERATION");
                break;
            case GLES20.GL_OUT_OF_MEMORY:
                Log.e(GLDebug.class.getName(), "GL_OUT_OF_MEMORY");
                break;
            }
            error = GLES20.glGetError();
        }
    }
}
