/*
 * Compiles a shader program that samples an external OES texture and draws it as a quad over the
 * viewport. The constructor looks up the attribute and uniform locations once. draw reuses those
 * locations with the instance's MVP matrix, which starts as identity and is replaced by setMatrix,
 * and with a texture matrix passed on each call. initTex and deleteTex create and free the texture
 * that draw binds. release deletes the program and zeroes its id.
 */
package com.brimelin.srmapp.camera.glutils;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws an external OES texture (the camera's SurfaceTexture) over the viewport. The texture
 * matrix comes from SurfaceTexture.getTransformMatrix; the model-view-projection matrix set with
 * setMatrix scales and rotates the quad. Must be created, used and released on a thread with a
 * current GL context.
 */
public class GLDrawer2D {

	/**
	 * Two-component positions and texture coordinates are filled out by GL to (x, y, 0, 1) before
	 * the matrix products, and only xy of the transformed texture coordinate goes on to the
	 * fragment shader.
	 */
	private static final String VERTEX_SHADER =
			"uniform mat4 uMVPMatrix;\n" +
			"uniform mat4 uTexMatrix;\n" +
			"attribute highp vec4 aPosition;\n" +
			"attribute highp vec4 aTextureCoord;\n" +
			"varying highp vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"    gl_Position = uMVPMatrix * aPosition;\n" +
			"    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
			"}\n";
	/**
	 * The extension directive and samplerExternalOES are required because the texture is bound to
	 * GL_TEXTURE_EXTERNAL_OES rather than GL_TEXTURE_2D.
	 */
	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"varying highp vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";
	/**
	 * A full-viewport quad as a triangle strip, with the matching texture coordinates.
	 */
	private static final float[] VERTICES = {1.0f, 1.0f, -1.0f, 1.0f, 1.0f, -1.0f, -1.0f, -1.0f};
	/**
	 * Each pair maps the vertex at the same index as (position + 1) / 2: vertex (-1, -1) samples
	 * (0, 0) and vertex (1, 1) samples (1, 1).
	 */
	private static final float[] TEXCOORDS = {1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f};

	/**
	 * Direct buffers in native byte order, because glVertexAttribPointer reads the data from
	 * native memory.
	 */
	private final FloatBuffer mVertices = toFloatBuffer(VERTICES);
	private final FloatBuffer mTexCoords = toFloatBuffer(TEXCOORDS);
	/**
	 * Column-major 4x4 matrix, 16 floats, uploaded on every draw.
	 */
	private final float[] mMvpMatrix = new float[16];
	private int mProgram;
	private final int maPosition;
	private final int maTextureCoord;
	private final int muMVPMatrix;
	private final int muTexMatrix;

	/**
	 * Needs a current GL context; a shader that fails to compile throws a RuntimeException out of
	 * this constructor.
	 */
	public GLDrawer2D() {
		mProgram = loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		maPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
		maTextureCoord = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
		muMVPMatrix = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		muTexMatrix = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
		Matrix.setIdentityM(mMvpMatrix, 0);
	}

	/**
	 * Zeroing the id makes a second release skip the delete.
	 */
	public void release() {
		if (mProgram > 0) {
			GLES20.glDeleteProgram(mProgram);
		}
		mProgram = 0;
	}

	/**
	 * Copies 16 floats starting at offset, so matrix must hold at least offset + 16 values.
	 */
	public void setMatrix(final float[] matrix, final int offset) {
		System.arraycopy(matrix, offset, mMvpMatrix, 0, 16);
	}

	/**
	 * texMatrix must hold 16 floats. The texture and program are unbound at the end, so GL calls
	 * made after draw start with neither bound.
	 */
	public void draw(final int texId, final float[] texMatrix) {
		GLES20.glUseProgram(mProgram);
		GLES20.glUniformMatrix4fv(muMVPMatrix, 1, false, mMvpMatrix, 0);
		GLES20.glUniformMatrix4fv(muTexMatrix, 1, false, texMatrix, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
		// Size 2 with stride 0 reads tightly packed x,y pairs.
		GLES20.glVertexAttribPointer(maPosition, 2, GLES20.GL_FLOAT, false, 0, mVertices);
		GLES20.glEnableVertexAttribArray(maPosition);
		GLES20.glVertexAttribPointer(maTextureCoord, 2, GLES20.GL_FLOAT, false, 0, mTexCoords);
		GLES20.glEnableVertexAttribArray(maTextureCoord);
		// 8 floats / 2 = 4 vertices, which the strip turns into the two triangles of the quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTICES.length / 2);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
		GLES20.glUseProgram(0);
	}

	/**
	 * Creates an external OES texture for a SurfaceTexture and returns its id.
	 */
	public static int initTex() {
		final int[] tex = new int[1];
		GLES20.glGenTextures(1, tex, 0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
		// External textures accept only clamp-to-edge wrapping and non-mipmap filtering.
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		return tex[0];
	}

	public static void deleteTex(final int texId) {
		GLES20.glDeleteTextures(1, new int[]{texId}, 0);
	}

	private static int loadProgram(final String vertexSource, final String fragmentSource) {
		final int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		final int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		final int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		// The shaders are freed together with the program.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		return program;
	}

	/**
	 * On a failed compile the shader is deleted and its info log is put into the exception
	 * message.
	 */
	private static int loadShader(final int type, final String source) {
		final int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		final int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			final String log = GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			throw new RuntimeException("Could not compile shader: " + log);
		}
		return shader;
	}

	private static FloatBuffer toFloatBuffer(final float[] values) {
		// 4 bytes per float; flip moves the position back to 0 so GL reads from the first value.
		final FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).flip();
		return buffer;
	}
}
