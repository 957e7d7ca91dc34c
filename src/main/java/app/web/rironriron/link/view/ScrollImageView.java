/*
 * A square crop picker: the bitmap is drawn under a translucent mask that leaves a square window
 * in the middle, and the user drags with one finger and pinches with two to choose what shows in
 * it. onMeasure and setBitmap both call calcParams, which needs both a bitmap and a measured size
 * before it sets the frame edges and scale limits. On the first draw after each setBitmap, onDraw
 * centres the image in the frame. Later draws use imageScale and the offsets that onTouchEvent
 * updates and the adjust methods clamp. getCroppedBitmap maps the frame back to bitmap pixels.
 */
package app.web.rironriron.link.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ScrollImageView extends View {

    // 画像データ
    protected Bitmap bitmap;
    // 表示エリアの大きさ
    private int width = -1, height = -1;
    // 拡大の倍率（画像）
    private float imageScale = 0, minImageScale, maxImageScale;
    // オフセット
    private float offsetX = 0, offsetY = 0;
    // 2回目の描画以降か
    private boolean isFirst = true;
    // 行列
    private final Matrix matrix = new Matrix();
    // マスク枠
    private int frameSize;
    /**
     * Frame grid: x0 and x3, y0 and y3 are the view edges, and x1,y1 and x2,y2 are the top-left
     * and bottom-right corners of the square frame.
     */
    private int x0, y0, x1, y1, x2, y2, x3, y3;
    // Paint（黒マスク用）
    private Paint paintB;
    // Paint（枠線用）
    private Paint paintP;
    // ポインタがひとつ前に調べた時の数
    private int _lastPointerCount = 1;
    // 直前に調べたタッチの中心座標
    private PointF _lastTouchPoint = null;
    // 直前に調べたピンチの距離
    private float _lastPinchDistance = -1;

    public ScrollImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ScrollImageView(Context context) {
        super(context);
        initPaint();
    }

    // ペイントの初期化
    private void initPaint() {
        paintB = new Paint();
        // Alpha 127 gives roughly half-transparent black for the area outside the frame, so the
        // cropped-away parts stay visible but dimmed.
        paintB.setColor(Color.argb(127,0,0,0));
        paintB.setStyle(Paint.Style.FILL);
        paintP = new Paint();
        paintP.setColor(Color.rgb(255,0,140));
        paintP.setStrokeWidth(2);
        paintP.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 今回の widgetの 幅と高さを取得
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        // 各種パラメータを計算
        calcParams();
    }

    // 画像データをセットするとき使う
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;    // ビットマップの取得
        this.isFirst = true;    // オフセット処理フラグをたてる
        // 各種パラメータを計算
        calcParams();
        // Viewへ再描画指令
        invalidate();
    }

    /**
     * Converts the frame from view coordinates to bitmap pixels by undoing the offset and then the
     * scale, e.g. x1 250, offsetX 100 and imageScale 0.5 start the crop at bitmap x 300, and a
     * 500-pixel frame covers 1000 bitmap pixels. Crops of 256 pixels or less are scaled up to 256
     * by 256, so the result is never smaller than that.
     */
    public Bitmap getCroppedBitmap(){
        int x = (int)((x1 - offsetX) / imageScale);
        int y = (int)((y1 - offsetY) / imageScale);
        int s = (int)(frameSize / imageScale);
        final Bitmap bitmap = Bitmap.createBitmap(this.bitmap, x, y, s, s);

        if(s > 256) return bitmap;
        else return Bitmap.createScaledBitmap(bitmap, 256, 256,true);
    }

    public void rotateBitmap(boolean toClockwise){
        final Matrix matrix = new Matrix();
        // 270 degrees is a quarter turn counterclockwise; setBitmap then recomputes the scale
        // limits for the new shape and recentres the image on the next draw.
        matrix.postRotate(toClockwise ? 90f : 270f);
        final Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix,true);

        setBitmap(rotated);
    }

    // 各種パラメータをスクリーンのサイズから決める
    private void calcParams() {
        // 画像が未設定なら何もしない
        if (bitmap == null)
            return;

        int cr;

        // 表示エリアの大きさが未確定なら何もしない
        if (width == -1 || height == -1)
            return;

        // マスク枠を計算
        cr = width / 2;
        // The frame side is half the view width, and the frame is centred in the view, e.g. width
        // 1000 and height 1600 give x1 250, x2 750, y1 550 and y2 1050.
        frameSize = cr;
        x0 = 0;
        x1 = (width-cr)/2;
        x2 = (width+cr)/2;
        x3 = width;
        y0 = 0;
        y1 = (height-cr)/2;
        y2 = (height+cr)/2;
        y3 = height;

        // 画像拡大率の処理
        // 小さい方の倍率になるやつ
        minImageScale = cr * 1.0f / Math.min(bitmap.getWidth(), bitmap.getHeight());
        // minImageScale makes the bitmap's shorter side exactly fill the frame, e.g. 500 / 2000 =
        // 0.25 for a 2000 by 3000 image. The maximum is one view pixel per bitmap pixel, unless
        // even the minimum must enlarge the image, in which case zoom stays at that single scale.
        maxImageScale = Math.max(minImageScale, 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        // 画像データが取得されてなければやる気なし
        if (null != bitmap) {
            // 初回だけやる処理
            if (isFirst) {
                isFirst = false;
                // Starts at the smallest scale and centres the image on the frame; on each side
                // the image overhangs by half of its scaled size minus the frame size.
                imageScale = minImageScale;
                // オフセットを決める（画像をマスク枠の中央に置く）
                offsetX = x1 - (bitmap.getWidth() * imageScale - frameSize) / 2;
                offsetY = y1 - (bitmap.getHeight() * imageScale - frameSize) / 2;
            }

            // ************************
            // -- ここからが描画処理 --
            // ************************
            // 行列を使って画像表示イメージを決める
            matrix.reset();
            // 現在の拡大率を各座標にかける
            matrix.preScale(imageScale, imageScale);
            // 平行移動させる
            matrix.postTranslate(offsetX, offsetY);
            // 実際の描画
            canvas.drawBitmap(bitmap,matrix,null);
        }
        // マスク描画
        canvas.drawRect(x0,y0,x3,y1,paintB);   // 上
        // The four translucent bands cover everything outside the frame: full-width strips above
        // and below it, and side strips between y1 and y2.
        canvas.drawRect(x0,y1,x1,y2,paintB);   // 左
        canvas.drawRect(x2,y1,x3,y2,paintB);   // 右
        canvas.drawRect(x0,y2,x3,y3,paintB);   // 下
        canvas.drawRect(x1,y1,x2,y2,paintP); // 枠
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final int actionMask = action & MotionEvent.ACTION_MASK;
        final PointF nowTouchPoint = getCenterPoint(event);
        final float nowPinchDistance = getDistance(event);
        int nowPointerCount;
        // Viewの移動実行タイミング
        // ・アクションがMOVE, または、UP
        // ・ポインタの数が変わってない
        // ・画像がセットされている
        nowPointerCount = event.getPointerCount();
        // Movement is applied only when the pointer count matches the previous event, so adding or
        // lifting a finger does not make the centre point or pinch distance jump.
        if (bitmap != null && (_lastPointerCount == nowPointerCount)
                && (actionMask == MotionEvent.ACTION_MOVE
                || actionMask == MotionEvent.ACTION_UP
                || actionMask == MotionEvent.ACTION_POINTER_UP)) {
            // タッチの移動量取得（MOVE時）
            if (_lastTouchPoint != null) {
                offsetX += (nowTouchPoint.x - _lastTouchPoint.x);
                adjustOffsetX();
                offsetY += (nowTouchPoint.y - _lastTouchPoint.y);
                adjustOffsetY();
            }
            // -1 means the previous event had a single pointer, so zoom applies only while two or
            // more fingers move.
            if (_lastPinchDistance != -1) {
                float scale = nowPinchDistance / _lastPinchDistance;
                // The ratio is reduced so that imageScale stays between minImageScale and
                // maxImageScale.
                if (imageScale * scale > maxImageScale) {
                    // スケールが大きすぎる
                    scale = maxImageScale / imageScale;
                } else if (imageScale * scale < minImageScale) {
                    // スケールが小さすぎる
                    scale = minImageScale / imageScale;
                }
                imageScale *= scale;
                // Zooms about the view centre, so the image point under the centre stays put, e.g.
                // scale 2, offsetX 100 and getWidth 400 give 100 + (100 - 200) = 0.
                offsetX = (float) (offsetX + (scale - 1) * (offsetX - getWidth() / 2.0));
                adjustOffsetX();
                offsetY = (float) (offsetY + (scale - 1) * (offsetY - getHeight() / 2.0));
                adjustOffsetY();
            }
        }
        _lastPointerCount = event.getPointerCount();
        // DOWN, POINTER_DOWN and MOVE store the baseline for the next event; UP and POINTER_UP
        // clear it, so a new touch starts fresh instead of jumping from the old finger position.
        if (actionMask == MotionEvent.ACTION_DOWN
                || actionMask == MotionEvent.ACTION_POINTER_DOWN
                || actionMask == MotionEvent.ACTION_MOVE) {
            _lastTouchPoint = nowTouchPoint;
            _lastPinchDistance = nowPinchDistance;
        } else if (actionMask == MotionEvent.ACTION_UP
                || actionMask == MotionEvent.ACTION_POINTER_UP) {
            _lastTouchPoint = null;
            _lastPinchDistance = -1;
        }
        invalidate();
        return true;
    }
    // X軸オフセット調整
    private void adjustOffsetX() {
        // Keeps the scaled image over the whole frame horizontally: its left edge may not move
        // right of x1, and its right edge may not fall left of x2. Because the scale is at least
        // minImageScale, the image is at least as wide as the frame, so both limits can hold at
        // once.
        if (offsetX > x1) {
            offsetX = x1;
        }
        if (offsetX + (bitmap.getWidth() * imageScale) < x2) {
            offsetX = x2 - (bitmap.getWidth() * imageScale);
        }
    }
    // Y軸オフセット調整
    private void adjustOffsetY() {
        // Same rule as adjustOffsetX, applied vertically with y1 and y2.
        if (offsetY > y1) {
            offsetY = y1;
        }
        if (offsetY + (bitmap.getHeight() * imageScale) < y2) {
            offsetY = y2 - (bitmap.getHeight() * imageScale);
        }
    }

    // 2点間の距離
    private float getDistance(MotionEvent event) {
        // -1 marks a single touch; onTouchEvent treats it as no pinch.
        if (event.getPointerCount() == 1) {
            return -1;
        } else {
            final float x = event.getX(0) - event.getX(1);
            final float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
    }
    // 2点の中心点
    private PointF getCenterPoint(MotionEvent event) {
        final PointF point = new PointF();
        if (event.getPointerCount() == 1) {
            point.x = event.getX(0);
            point.y = event.getY(0);
        } else {
            // With three or more pointers, only the first two are used.
            point.x = (event.getX(0) + event.getX(1)) * 0.5f;
            point.y = (event.getY(0) + event.getY(1)) * 0.5f;
        }
        return point;
    }
}
