/*
 * Extends Mesh with its own protected texture-coordinate buffer field.
 */
package com.solmedex.wobblemagic.gles;

import java.nio.FloatBuffer;

public class TexturedMesh extends Mesh {

	protected FloatBuffer mTexCoords;

}
