package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.velteno.liboffers.gui.renderer.Sprite;

import java.util.ArrayList;
import java.util.List;

/**
 * The icons of an offer with several images. Sprites of some of the images are attached and drawn
 * in order, all with the array's matrix; image 0 is attached at the start. Icon transitions attach
 * the next image's sprite, blend the two, and detach the old one.
 */
public class SpriteArrayOpenGLImpl implements Sprite {

	private final Context context;
	private final String identifier;
	private List<Bitmap> images;
	private final ArrayList<SpriteOpenGLImpl> sprites = new ArrayList<SpriteOpenGLImpl>(2);
	private final ArrayList<Integer> spriteImageIndices = new ArrayList<Integer>(2);
	private final float[] matrix = new float[16];
	private float alphaMultiplier;

	public SpriteArrayOpenGLImpl(Context _context, String _identifier, List<Bitmap> _images, float[] _matrix) {
		this.context = _context;
		this.identifier = _identifier;
		this.images = new ArrayList<Bitmap>(_images);
		this.alphaMultiplier = 1.0f;

		Matrix.setIdentityM(this.matrix, 0);

		if( _matrix != null ) {
			this.setMatrix(_matrix);
		}

		this.attachSpriteWithImageAtIndex(0);
	}

	/**
	 * Attaches, on top of the others, a sprite of the image with that index and gives it back.
	 */
	public Sprite attachSpriteWithImageAtIndex(int _imageIndex) {
		SpriteOpenGLImpl sprite = this.createSprite(_imageIndex);

		this.sprites.add(sprite);
		this.spriteImageIndices.add(_imageIndex);

		return sprite;
	}

	/**
	 * The attached sprite at that place in the drawing order.
	 */
	public Sprite spriteObjectAtIndex(int _index) {
		return this.sprites.get(_index);
	}

	/**
	 * Detaches and shuts down the attached sprite at that place; those after it move up.
	 */
	public void detachSpriteAtIndex(int _index) {
		SpriteOpenGLImpl sprite = this.sprites.remove(_index);
		this.spriteImageIndices.remove(_index);

		sprite.shutdown();
	}

	public int numberOfImages() {
		return this.images.size();
	}

	/**
	 * Takes a new list of images and remakes the attached sprites from it, keeping their alpha.
	 */
	public void updateWithBitmapImages(List<Bitmap> _images) {
		this.images = new ArrayList<Bitmap>(_images);

		for( int i = 0; i < this.sprites.size(); i++ ) {
			SpriteOpenGLImpl oldSprite = this.sprites.get(i);
			SpriteOpenGLImpl sprite = this.createSprite(this.spriteImageIndices.get(i));
			sprite.setAlphaMultiplier(oldSprite.alphaMultiplier());

			oldSprite.shutdown();
			this.sprites.set(i, sprite);
		}
	}

	public void setMatrix(float[] _matrix) {
		System.arraycopy(_matrix, 0, this.matrix, 0, 16);

		for( SpriteOpenGLImpl sprite : this.sprites ) {
			sprite.setMatrix(_matrix);
		}
	}

	/**
	 * Scales the alpha of every attached sprite, on top of each sprite's own.
	 */
	public void setAlphaMultiplier(float _alpha) {
		this.alphaMultiplier = _alpha;
	}

	public float alphaMultiplier() {
		return this.alphaMultiplier;
	}

	public void drawWithProjectionMatrix(float[] _projectionMatrix, boolean _projectionMatrixChanged) {
		for( SpriteOpenGLImpl sprite : this.sprites ) {
			sprite.drawWithProjectionMatrix(_projectionMatrix, this.alphaMultiplier);
		}
	}

	public void recreate() {
		for( SpriteOpenGLImpl sprite : this.sprites ) {
			sprite.recreate();
		}
	}

	public void shutdown() {
		for( SpriteOpenGLImpl sprite : this.sprites ) {
			sprite.shutdown();
		}

		this.sprites.clear();
		this.spriteImageIndices.clear();
	}

	private SpriteOpenGLImpl createSprite(int _imageIndex) {
		return new SpriteOpenGLImpl(this.context, this.identifier + "_" + _imageIndex, this.images.get(_imageIndex), this.matrix, true);
	}
}
