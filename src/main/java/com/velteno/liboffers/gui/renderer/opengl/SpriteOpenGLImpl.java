/*
 * Draws one textured quad per call with the shared sprite shader program, placing it by a model
 * matrix multiplied with the caller's projection. The texture is not touched at construction: the
 * first draw asks TextureManager for it by key, which counts this sprite as a user, and shutdown
 * gives that use back. A failed load is remembered, so later draws skip the sprite until recreate
 * clears the flags. All GL work happens in draw, so draw must run on the thread that holds the GL
 * context.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.utils.OffersLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A textured quad from -1 to 1 drawn with the sprite program. The texture comes from an image in
 * the active theme's assets or from a bitmap, and is loaded on the GL thread at the first draw.
 */
public class SpriteOpenGLImpl implements Sprite {

	private static final String LOG_TAG = "OffersSprite";

	// Triangle strip: bottom left, bottom right, top left, top right
	private static final FloatBuffer QUAD_VERTICES = floatBuffer(new float[] {
			-1.0f, -1.0f,
			1.0f, -1.0f,
			-1.0f, 1.0f,
			1.0f, 1.0f });

	// Bitmaps are uploaded top row first, so t grows downwards
	private static final FloatBuffer QUAD_TEXCOORDS = floatBuffer(new float[] {
			0.0f, 1.0f,
			1.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 0.0f });

	private final Context context;
	/**
	 * Key under which TextureManager shares the texture: identifier, "/" and image name for theme
	 * images, or the bare identifier for bitmaps.
	 */
	private final String textureKey;
	private final String imageName;
	private final Bitmap image;
	/**
	 * Only bitmap sprites use this; it is passed on to TextureManager at load time.
	 */
	private final boolean replaceTexture;
	/**
	 * Column-major 4x4 as android.opengl.Matrix expects; mvpMatrix is scratch space that is filled
	 * again on every draw.
	 */
	private final float[] modelMatrix = new float[16];
	private final float[] mvpMatrix = new float[16];
	private float alphaMultiplier;
	private boolean textureLoaded;
	/**
	 * Set when a load threw; it stops further attempts until recreate clears it.
	 */
	private boolean textureFailed;
	private int textureId;
	/**
	 * Once set, every draw returns at once, and nothing sets it back.
	 */
	private boolean shutdown;

	/**
	 * A sprite of an image in the active theme; sprites with the same identifier and image share
	 * one texture. A null matrix starts as the identity.
	 */
	public SpriteOpenGLImpl(Context _context, String _identifier, String _imageName, float[] _matrix) {
		// Theme sprites with the same identifier and image get the same key, e.g. "emitter" and
		// "spark.png" give "emitter/spark.png".
		this(_context, _identifier + "/" + _imageName, _imageName, null, _matrix, false);
	}

	/**
	 * A sprite of a bitmap, kept under the identifier; when replaceTexture is set the bitmap
	 * replaces a texture already kept under it.
	 */
	public SpriteOpenGLImpl(Context _context, String _identifier, Bitmap _image, float[] _matrix, boolean _replaceTexture) {
		this(_context, _identifier, null, _image, _matrix, _replaceTexture);
	}

	private SpriteOpenGLImpl(Context _context, String _textureKey, String _imageName, Bitmap _image, float[] _matrix, boolean _replaceTexture) {
		this.context = _context;
		this.textureKey = _textureKey;
		this.imageName = _imageName;
		this.image = _image;
		this.replaceTexture = _replaceTexture;
		this.alphaMultiplier = 1.0f;

		// The matrix is copied, so later changes to the caller's array do not move the sprite.
		if( _matrix != null ) {
			this.setMatrix(_matrix);
		} else {
			Matrix.setIdentityM(this.modelMatrix, 0);
		}
	}

	public void setMatrix(float[] _matrix) {
		// Copies the first 16 values; an array shorter than 16 makes arraycopy throw.
		System.arraycopy(_matrix, 0, this.modelMatrix, 0, 16);
	}

	public void setAlphaMultiplier(float _alpha) {
		this.alphaMultiplier = _alpha;
	}

	public float alphaMultiplier() {
		return this.alphaMultiplier;
	}

	public void drawWithProjectionMatrix(float[] _projectionMatrix, boolean _projectionMatrixChanged) {
		// Draws at the sprite's own alpha, scaled by 1.
		this.drawWithProjectionMatrix(_projectionMatrix, 1.0f);
	}

	/**
	 * _alphaScale multiplies the sprite's alpha, e.g. 0.8 with a multiplier of 0.5 sends 0.4 to
	 * the shader.
	 */
	void drawWithProjectionMatrix(float[] _projectionMatrix, float _alphaScale) {
		if( this.shutdown ) {
			return;
		}

		// Loading waits for the first draw because it needs the GL context; a sprite whose load
		// fails, now or earlier, draws nothing.
		if( !this.textureLoaded ) {
			this.loadTexture();

			if( !this.textureLoaded ) {
				return;
			}
		}

		ShaderProgramManager.SpriteProgram program = ShaderProgramManager.getInstance().spriteProgram();

		// Projection times model, so the model matrix places the quad first and the projection
		// then maps the result.
		Matrix.multiplyMM(this.mvpMatrix, 0, _projectionMatrix, 0, this.modelMatrix, 0);

		GLES20.glUseProgram(program.program);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
		// The sampler is set to unit 0 to match the unit the texture was just bound on.
		GLES20.glUniform1i(program.textureUniform, 0);
		GLES20.glUniformMatrix4fv(program.mvpMatrixUniform, 1, false, this.mvpMatrix, 0);
		GLES20.glUniform1f(program.alphaUniform, this.alphaMultiplier * _alphaScale);

		// Client-side arrays: GL reads the direct buffers from their current position, which
		// floatBuffer left at 0.
		GLES20.glVertexAttribPointer(program.positionAttribute, 2, GLES20.GL_FLOAT, false, 0, QUAD_VERTICES);
		GLES20.glEnableVertexAttribArray(program.positionAttribute);
		GLES20.glVertexAttribPointer(program.texCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, QUAD_TEXCOORDS);
		GLES20.glEnableVertexAttribArray(program.texCoordAttribute);

		// Four vertices as a strip make the two triangles of the quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		// Both arrays are switched off again, so later draws with other programs start with them
		// disabled.
		GLES20.glDisableVertexAttribArray(program.positionAttribute);
		GLES20.glDisableVertexAttribArray(program.texCoordAttribute);
	}

	public void recreate() {
		// The texture went with the old context; it is not released, only loaded again
		this.textureLoaded = false;
		this.textureFailed = false;
	}

	public void shutdown() {
		// Only a loaded texture counted this sprite as a user, so only then is it released.
		if( this.textureLoaded ) {
			TextureManager.getInstance().releaseTexture(this.textureKey);
			this.textureLoaded = false;
		}

		this.shutdown = true;
	}

	private void loadTexture() {
		// A texture that failed to load is not tried again every frame
		if( this.textureFailed ) {
			return;
		}

		try {
			if( this.image != null ) {
				// Each successful call adds one user to the shared texture.
				this.textureId = TextureManager.getInstance().textureWithBitmap(this.textureKey, this.image, this.replaceTexture);
			} else {
				this.textureId = TextureManager.getInstance().textureWithImageName(this.textureKey, this.imageName, this.context);
			}

			this.textureLoaded = true;
		} catch( Throwable t ) {
			OffersLog.e(LOG_TAG, "Failed to load texture " + this.textureKey + ": " + t);
			this.textureFailed = true;
		}
	}

	private static FloatBuffer floatBuffer(float[] _values) {
		// A direct buffer in native byte order at 4 bytes per float, as glVertexAttribPointer
		// needs; put advances the position, so it is reset to 0 for GL to read from the first
		// value.
		FloatBuffer buffer = ByteBuffer.allocateDirect(_values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(_values);
		buffer.position(0);

		return buffer;
	}
}
