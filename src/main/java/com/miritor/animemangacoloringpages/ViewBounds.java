/*
 * Tracks a visible window into a bitmap as a center point and a scale, kept as an integer Rect
 * inside the bitmap. setBitmap records the size and resets to a centered, unscaled view. setView
 * recomputes the rect from center and scale, then shifts it back within bounds. getRect returns a
 * copy, so callers cannot change the stored rect.
 */
package com.miritor.animemangacoloringpages;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class ViewBounds{
    private double centeredX;
    private double centeredY;
    private double width;
    private double height;
    private double viewScaleX = 1.0;
    private Rect rect = new Rect();

    public void setBitmap(Bitmap imageBitmap){
        width = imageBitmap.getWidth();
        height =  imageBitmap.getHeight();
        setView(width/2.0,height/2.0,1.0);
    }
    public double getHeight() {
        return height;
    }

    public int getBottom() {
        return rect.bottom;
    }

    public int getLeft() {
        return rect.left;
    }

    public int getRight() {
        return rect.right;
    }

    public int getTop() {
        return rect.top;
    }

    /**
     * The rect is not recomputed here; the new height takes effect at the next setView.
     */
    public void setHeight(double height) {
        this.height = height;
    }
    public void setView(double x, double y, double viewScaleX){
        this.centeredX = x;
        this.centeredY = y;
        this.viewScaleX = viewScaleX;
        computeRect();
        clampRect();
    }
    private void clampRect(){
        // The rect is shifted without resizing. With height 1000, bottom 1100 and top 601, move is
        // -101, giving bottom 999 and top 500. A negative top is then moved to 0.
        if(rect.bottom >= height){
            // The compound assignment narrows the double move back to int.
            double move = (height - rect.bottom) - 1;
            rect.bottom += move;
            rect.top += move;
        }
        if(rect.top < 0){
            rect.bottom -= rect.top;
            rect.top = 0;
        }
        if(rect.right >= width){
            double move = (width - rect.right) - 1;
            rect.right += move;
            rect.left += move;
        }
        if(rect.left < 0){
            rect.right -= rect.left;
            rect.left = 0;
        }
    }
    private void computeRect(){
        // The half-extent is size / (2 * scale). With width 1000, scale 2 and center 500, left is
        // (int)(501 - 250) = 251 and right is (int)(500 + 250) = 750.
        rect.left = (int) ((this.centeredX + 1) - width / (viewScaleX * 2));
        rect.right = (int) (this.centeredX + width / (viewScaleX * 2));

        rect.top = (int) ((this.centeredY + 1) - height / (viewScaleX * 2));
        rect.bottom = (int) (this.centeredY + height / (viewScaleX * 2));
    }
    public double getScale(){
        return viewScaleX;
    }

    public Rect getRect(){
        Rect rect = new Rect();
        rect.left = getLeft();
        rect.right = getRight();
        rect.top = getTop();
        rect.bottom = getBottom();
        return rect;
    }

}
