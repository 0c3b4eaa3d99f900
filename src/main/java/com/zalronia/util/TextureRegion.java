package com.zalronia.util;

/**
 * Converts a pixel rectangle inside a texture into normalized texture coordinates.
 */
class TextureRegion {
    public float u1, u2;
    public float v1, v2;
    
    /** Creates a texture region.
     * 
     * @param textureWidth the width of the texture in pixels
     * @param textureHeight the height of the texture in pixels
     * @param x the x coordinate in pixels of the region from the top left corner of the texture
     * @param y the y coordinate in pixels of the region from the top left corner of the texture
     * @param width the width of the region in pixels
     * @param height the height of the region in pixels */
    public TextureRegion(float textureWidth, float textureHeight, float x, float y, float width, float height) {
        // Example: a 256x128 texture with a 64x32 region at x=64, y=32 gives u1=0.25, v1=0.25,
        // u2=0.5, v2=0.5.
        this.u1 = x / textureWidth;
        this.v1 = y / textureHeight;
        this.u2 = this.u1 + width / textureWidth;
        this.v2 = this.v1 + height / textureHeight;
    }
}
