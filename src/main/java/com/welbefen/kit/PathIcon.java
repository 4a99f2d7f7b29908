package com.welbefen.kit;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;

/**
 * Icon drawn from one of the shared static paths below. The paths are public and mutable, so any
 * change to one affects every icon built from it afterwards.
 */
public class PathIcon{
	// 右半边 Path
	public static final Path rightHalfPath = new Path();
	// 右半边轮廓的
	public static final Path rightHalfOutlinePath = new Path();
	// 圆形
	public static final Path circlePath = new Path();
	//左中括号
	public static final Path leftBracketPath = new Path();
	//星星
	public static final Path starPath = new Path();
	//对号
	public static final Path checkMarkPath = new Path();
	
	private ShapeDrawable shapeDrawable;

	static {
		// Circle centred at (160,160) with radius 70, so it spans 90..230 on both axes inside the
		// 320x320 viewport.
		circlePath.addCircle(160, 160, 70, Path.Direction.CW);
		circlePath.close();

		// Start with the bounding rect of the half circle
		rightHalfPath.addArc(new RectF(80, 80, 240, 240), 90, 180);
		// Add the half of the "square" rect bounding the upper right quarter of
		// the circle
		rightHalfPath.arcTo(new RectF(160, 160 - 160, 320, 160), 180, -90);
		// Add the rect bounding the lower right quarter
		rightHalfPath.arcTo(new RectF(160, 160, 320, 160 + 160), 270, -90);
		rightHalfPath.close();

		// 右半边
		// Start with the bounding rect of the half circle
		rightHalfOutlinePath.addArc(new RectF(80, 80, 240, 240), 90, 180);
		// Add the half of the "square" rect bounding the upper right quarter of
		// the circle
		rightHalfOutlinePath.arcTo(new RectF(160, 160 - 160, 320, 160), 180, -90);
		// Add the rect bounding the lower right quarter
		rightHalfOutlinePath.arcTo(new RectF(160, 160, 320, 160 + 160), 270, -90);
		rightHalfOutlinePath.close();

		// Start with the bounding rect of the half circle
		leftBracketPath.addArc(new RectF(80, 80, 240, 240), 90, -180);
		// Add the half of the "square" rect bounding the upper left quarter of
		// the circle
		leftBracketPath.arcTo(new RectF(0, 160 - 160, 160, 160), 0, 90);
		// Add the rect bounding the lower left quarter
		leftBracketPath.arcTo(new RectF(0, 160, 160, 160 + 160), 270, 90);
		leftBracketPath.close();

		// Starting point
		starPath.moveTo(140, 60);
		// Lines to each of the star outer points and inner vertices
		starPath.lineTo(140 + 30, 60 + 50);
		starPath.lineTo(140 + 80, 60 + 60);
		starPath.lineTo(140 + 40, 60 + 100);
		starPath.lineTo(140 + 60, 60 + 160);
		starPath.lineTo(140, 60 + 130);
		starPath.lineTo(140 - 60, 60 + 160);
		starPath.lineTo(140 - 40, 60 + 100);
		starPath.lineTo(140 - 80, 60 + 60);
		starPath.lineTo(140 - 30, 60 + 50);
		starPath.lineTo(140, 60);
		starPath.close();

		// Open polyline from (10,160) to (120,280) to (300,40), left unclosed so it draws as a
		// tick.
		checkMarkPath.moveTo(10, 160);
		checkMarkPath.lineTo(120, 280);
		checkMarkPath.lineTo(300, 40);
	}

	public PathIcon(int color, boolean fill, Path path) {
		
		// Only the static starPath instance gets the smaller 280x280 viewport. Every other path is
		// mapped from 320x320.
		if(path.equals(starPath)){
			shapeDrawable = new ShapeDrawable(new PathShape(path, 280, 280));
		}else{
			shapeDrawable = new ShapeDrawable(new PathShape(path, 320, 320));
		}
		if(path.equals(checkMarkPath)){
			// The shape is scaled as a whole, so the stroke width is in viewport units. 50 of 320
			// gives the tick a thick line.
			shapeDrawable.getPaint().setStrokeWidth(50f);
		}else{
			shapeDrawable.getPaint().setStrokeWidth(20f);
		}
		if (fill) {
			shapeDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		} else {
			shapeDrawable.getPaint().setStyle(Paint.Style.STROKE);
		}
		shapeDrawable.getPaint().setColor(color);
	}

	public ShapeDrawable getShapeDrawable(){
		return shapeDrawable;
	}
	
}
