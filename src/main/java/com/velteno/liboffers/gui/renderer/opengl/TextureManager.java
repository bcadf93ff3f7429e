/*
 * Keeps one GL texture per key with a count of the sprites that use it. The textureWith calls
 * create or reuse a texture and add a user; releaseTexture removes a user and queues the id once
 * none are left. Queued ids are deleted at the start of the next textureWith call, which runs on
 * the GL thread. Every public method is synchronized on the single instance, so the map and the
 * queue are shared state guarded by that lock.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.velteno.liboffers.gui.theme.Theme;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.utils.OffersLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shares GL textures by key between sprites, counting their users. Textures are made on the GL
 * thread; a texture released elsewhere is deleted on the GL thread's next texture call.
 */
public class TextureManager {

	private static final String LOG_TAG = "OffersTextureManager";

	/**
	 * Made lazily under the class lock; every caller gets this one instance.
	 */
	private static TextureManager ourInstance = null;

	public static synchronized TextureManager getInstance() {
		if( ourInstance == null ) {
			ourInstance = new TextureManager();
		}

		return ourInstance;
	}

	private static class Texture {
		int textureId;
		int users;
	}

	private final HashMap<String, Texture> textures = new HashMap<String, Texture>();
	/**
	 * Ids whose users dropped to zero, waiting for glDeleteTextures on the GL thread.
	 */
	private final ArrayList<Integer> texturesToDelete = new ArrayList<Integer>();

	/**
	 * The texture of an image in the active theme's assets, loaded on first use.
	 */
	public synchronized int textureWithImageName(String _key, String _imageName, Context _context) throws IOException {
		// Pending deletions run first, while this thread holds the GL context.
		this.deleteReleasedTextures();

		Texture texture = this.textures.get(_key);

		if( texture == null ) {
			Theme theme = ThemeManager.getInstance().activeTheme();

			if( theme == null ) {
				throw new IllegalStateException("No active theme to load texture " + _imageName + " from");
			}

			InputStream instr = theme.openAsset(_imageName, _context);
			Bitmap bitmap;

			// The stream is closed even when decoding throws.
			try {
				bitmap = BitmapFactory.decodeStream(instr);
			} finally {
				instr.close();
			}

			// decodeStream returns null, not an exception, for data it cannot decode.
			if( bitmap == null ) {
				throw new IOException("Failed to decode theme image " + _imageName);
			}

			texture = new Texture();
			texture.textureId = this.uploadBitmap(bitmap, 0);
			// The pixels now live in GL, so the bitmap is recycled at once.
			bitmap.recycle();

			this.textures.put(_key, texture);
		}

		// Counted on both the new and the cached path, so each call needs one releaseTexture.
		texture.users++;

		return texture.textureId;
	}

	/**
	 * The texture kept under the key, made from the bitmap when there is none or when replacing.
	 * The bitmap stays the caller's.
	 */
	public synchronized int textureWithBitmap(String _key, Bitmap _bitmap, boolean _replace) {
		this.deleteReleasedTextures();

		Texture texture = this.textures.get(_key);

		if( texture == null ) {
			texture = new Texture();
			texture.textureId = this.uploadBitmap(_bitmap, 0);
			this.textures.put(_key, texture);
		} else if( _replace ) {
			texture.textureId = this.uploadBitmap(_bitmap, texture.textureId);
		}

		texture.users++;

		return texture.textureId;
	}

	public synchronized void releaseTexture(String _key) {
		Texture texture = this.textures.get(_key);

		if( texture != null ) {
			texture.users--;

			// At zero the key is forgotten, so a later request builds a fresh texture; an unknown
			// key is ignored.
			if( texture.users <= 0 ) {
				this.textures.remove(_key);
				this.texturesToDelete.add(texture.textureId);
			}
		}
	}

	/**
	 * Forgets every texture, as after the GL context that held them was lost.
	 */
	public synchronized void removeAllTextures() {
		OffersLog.d(LOG_TAG, "removeAllTextures");

		this.textures.clear();
		// Pending ids are dropped too: they named textures of the lost context, and deleting them
		// later could remove new textures that were given the same numbers.
		this.texturesToDelete.clear();
	}

	private int uploadBitmap(Bitmap _bitmap, int _textureId) {
		int textureId = _textureId;

		// An id of 0 asks for a new texture name; any other id is bound again and its contents
		// overwritten.
		if( textureId == 0 ) {
			int[] ids = new int[1];
			GLES20.glGenTextures(1, ids, 0);
			textureId = ids[0];
		}

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		// Linear filtering without mipmaps and clamp-to-edge wrapping are what OpenGL ES 2.0
		// allows for textures whose sides are not powers of two.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, _bitmap, 0);

		return textureId;
	}

	private void deleteReleasedTextures() {
		if( !this.texturesToDelete.isEmpty() ) {
			// glDeleteTextures takes an int array, so the boxed ids are copied out first.
			int[] ids = new int[this.texturesToDelete.size()];

			for( int i = 0; i < ids.length; i++ ) {
				ids[i] = this.texturesToDelete.get(i);
			}

			GLES20.glDeleteTextures(ids.length, ids, 0);
			this.texturesToDelete.clear();
		}
	}
}
