/*
 * ImageView that flips itself by 180 degrees, animated over 500 ms, on each click, and alternates
 * between turning 0→180 and 180→0. Because the animation keeps its last frame, the view stays
 * flipped until the next click turns it back.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class RotateTriangle180 extends ImageView {
    /**
     * True while the view rests at 180 degrees; it is flipped after rotate() has read it.
     */
    boolean rotated = false;

    public RotateTriangle180(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                rotate(RotateTriangle180.this);
                rotated = !rotated;
            }
        });
    }

    public void rotate(View view) {
        // Pivot is the view's centre at the moment of the click, so the turn stays in place.
        float pivotX = view.getWidth() / 2f;
        float pivotY = view.getHeight() / 2f;
        float fromDegrees = 0f;//旋转的开始角度
        float toDegrees = 0f;//旋转的结束角度
        RotateAnimation animation = null;
        if (rotated) {
            fromDegrees = 180;
            animation = new RotateAnimation(fromDegrees, 0f, pivotX, pivotY);
        } else {
            toDegrees = 180;
            animation = new RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY);
        }
        animation.setDuration(500);//设置动画持续周期
        animation.setFillAfter(true); //动画终止时停留在最后一帧，不然会回复到没有执行动画时的状态
        view.startAnimation(animation);  //开始动画
    }
}
