/*
 * Supplies a SurfaceView as the player's render view. The view gives its surface to the attached
 * player once the surface is created. It sizes itself through MeasureHelper, which keeps the video
 * size, rotation and scale type set on the view and answers each onMeasure.
 */
package androidx.base.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import xyz.doikki.videoplayer.player.AbstractPlayer;
import xyz.doikki.videoplayer.render.IRenderView;
import xyz.doikki.videoplayer.render.MeasureHelper;
import xyz.doikki.videoplayer.render.RenderViewFactory;

/** play_render 1: the player draws into a SurfaceView. */
public class SurfaceRenderViewFactory extends RenderViewFactory {

    @Override
    public IRenderView createRenderView(Context context) {
        return new SurfaceRenderView(context);
    }

    /**
     * attachToPlayer must run before the surface is created, or surfaceCreated finds no player to
     * hand the holder to.
     */
    static class SurfaceRenderView extends SurfaceView implements IRenderView, SurfaceHolder.Callback {
        private final MeasureHelper measureHelper = new MeasureHelper();
        private AbstractPlayer player;

        SurfaceRenderView(Context context) {
            super(context);
            getHolder().addCallback(this);
        }

        @Override
        public void attachToPlayer(AbstractPlayer player) {
            this.player = player;
        }

        @Override
        public void setVideoSize(int width, int height) {
            // A width or height of 0 or less is ignored, so the last valid size keeps governing
            // the layout.
            if (width > 0 && height > 0) {
                measureHelper.setVideoSize(width, height);
                requestLayout();
            }
        }

        @Override
        public void setVideoRotation(int degree) {
            measureHelper.setVideoRotation(degree);
            // The view itself is rotated as well as MeasureHelper being told the angle.
            setRotation(degree);
        }

        @Override
        public void setScaleType(int scaleType) {
            measureHelper.setScreenScale(scaleType);
            requestLayout();
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public Bitmap doScreenShot() {
            // This view takes no screenshot; callers always get null.
            return null;
        }

        @Override
        public void release() {
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // MeasureHelper returns width at index 0 and height at index 1.
            int[] size = measureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(size[0], size[1]);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // With no player attached the surface is not handed on.
            if (player != null) player.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }
}
