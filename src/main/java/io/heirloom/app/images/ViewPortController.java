/*
 * Lets the user adjust a rectangular crop frame drawn over a bitmap shown in an ImageView, and
 * reports that frame as fractions of the bitmap size. The frame is held as two view-coordinate
 * corners, mPositionTopLeft and mPositionBottomRight. reset() places them just inside the bitmap's
 * on-screen bounds, mMinViewPoint and mMaxViewPoint, using a centered, aspect-preserving mapping
 * between bitmap and view pixels. On a touch down, onTouch hit-tests corners, then edges, then the
 * interior to pick a target; each move drags that target by the delta from the previous point,
 * clamped to the bounds and a minimum size. draw() paints the mask, frame, grid and handles from
 * the same two corners, and getCropData() maps them back to bitmap space; reset() must run before
 * draw(), touch handling or getCropData(), because they read the corners.
 */
package io.heirloom.app.images;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import io.heirloom.app.R;

import java.lang.ref.WeakReference;

/**
 * Registers itself as the view's touch listener when constructed, replacing any listener the view
 * had. It keeps only a weak reference to the view, so every use of the view first checks that it
 * still exists.
 */
public class ViewPortController implements View.OnTouchListener
    {
    /**
     * Direction flags passed to convertPoint; any other value leaves the computed coordinates at
     * zero, giving (0,0).
     */
    public interface PointConversion
        {
        int BITMAP_TO_VIEW = 0;
        int VIEW_TO_BITMAP = 1;
        }

    /**
     * Identifiers for the part of the crop frame that a touch grabbed; the value is kept in
     * mSelectionTarget between events, and NONE means a move changes nothing.
     */
    public interface ISelectionTargets {
        int NONE = 0;
        int TOP_LEFT = 1;
        int TOP_RIGHT = 2;
        int BOTTOM_RIGHT = 3;
        int BOTTOM_LEFT = 4;
        int TOP = 5;
        int RIGHT = 6;
        int BOTTOM = 7;
        int LEFT = 8;
        int CENTER = 9;
        int MAX = 10;
    }

    /**
     * Hit-test order used on touch down: the four corners are tried before the four edges, because
     * each corner's touch box overlaps the ends of two edge boxes and the corner must win there.
     */
    private static final int[] CORNERS = new int[] { ISelectionTargets.TOP_LEFT, ISelectionTargets.TOP_RIGHT, ISelectionTargets.BOTTOM_RIGHT, ISelectionTargets.BOTTOM_LEFT };
    private static final int[] LINES = new int[] { ISelectionTargets.TOP, ISelectionTargets.RIGHT, ISelectionTargets.BOTTOM, ISelectionTargets.LEFT };

    /**
     * Touch and draw sizes in view pixels; the constructor replaces these defaults, and the colors
     * below, with dimension and color resources before the paints are built.
     */
    private int mCornerTouchRadius = 40;
    private int mCornerDrawRadius = 15;

    private int mLineTouchWidth = 40;

    private float mOuterLineDrawWidth = 5.0f;
    private float mInnerLineDrawWidth = 2.0f;

    private int mOuterMaskColor = 0xa0ffffff;
    private int mLineAndPointColor = 0xffffffff;

    /**
     * Smallest crop size, in view pixels, that the edge clamps keep between opposite edges.
     */
    private int mMinWidth  = MIN_WIDTH;
    private int mMinHeight = MIN_HEIGHT;

    private static final boolean DEBUG = false;

    private static final float INITIAL_VIEW_PORT_MULTIPLIER = 0.9f;
    private static final int MIN_WIDTH  = 100;
    private static final int MIN_HEIGHT = 100;

    private static final String LOG_TAG = ViewPortController.class.getSimpleName();

    private Paint mOuterMaskPaint = null;

    private Paint mOuterLinePaint = null;
    private Paint mInnerLinePaint = null;

    private Paint mPointPaint = null;

    /**
     * Target chosen by the last touch down; it is not cleared on touch up, and a later move
     * without a new down does nothing only because mPreviousPoint is null by then.
     */
    private int   mSelectionTarget = ISelectionTargets.NONE;
    /**
     * Crop corners in view coordinates; they stay null until reset(), and each drag replaces them
     * with new Points rather than changing them in place.
     */
    private Point mPositionTopLeft = null;
    private Point mPositionBottomRight = null;

    /**
     * Bitmap size in pixels; while either is zero, convertPoint returns (0,0) and getCropData
     * returns all zeros.
     */
    private int mBitmapWidth = 0;
    private int mBitmapHeight = 0;

    // the min/max view points (bitmap coords -> view coords)
    // these define the bounds that the mTL/mBR can move within.
    private Point mMinViewPoint = new Point(0, 0);
    private Point mMaxViewPoint = new Point(0, 0);

    /**
     * Weak, so the controller does not keep the view alive; convertPoint, invalidate and destroy
     * all tolerate the reference having been cleared.
     */
    private WeakReference<ImageView> mImageViewRef = null;

    /**
     * Last touch position in raw view pixels: set on down, advanced on each move and cleared on
     * up; moves only drag while it is non-null.
     */
    private Point mPreviousPoint = null;

    /**
     * Reads sizes and colors from resources first, because init() builds the paints from these
     * fields; the crop corners stay null until reset() is called.
     */
    public ViewPortController(ImageView imageView)
        {
        mImageViewRef = new WeakReference<ImageView>(imageView);

        final Resources res = imageView.getContext().getResources();
        mOuterMaskColor = res.getColor(R.color.crop_outer_mask_color);
        mLineAndPointColor = res.getColor(R.color.crop_line_and_point_color);

        mOuterLineDrawWidth = res.getDimension(R.dimen.crop_outer_line_draw_width);
        mInnerLineDrawWidth = res.getDimension(R.dimen.crop_inner_line_draw_width);

        mCornerTouchRadius = (int) res.getDimension(R.dimen.crop_corner_touch_radius);
        mCornerDrawRadius = (int) res.getDimension(R.dimen.crop_corner_draw_radius);
        mLineTouchWidth = (int) res.getDimension(R.dimen.crop_line_touch_width);

        mMinWidth = (int) res.getDimension(R.dimen.crop_min_width);
        mMinHeight = (int) res.getDimension(R.dimen.crop_min_height);

        init();
        imageView.setOnTouchListener(this);
        }

    /**
     * Stores the bitmap size, maps the bitmap's full extent into view space as the drag bounds,
     * and insets the frame from every bitmap edge by 2.5% of width plus height. For a 2000x1000
     * bitmap the inset is 3000 * 0.025 = 75, so the frame's bitmap corners are (75,75) and
     * (1925,925) before mapping. It reads the view's current size, so calling it before layout
     * maps every point to (0,0); draw() runs it again in that case.
     */
    public void reset(int bitmapWidth, int bitmapHeight)
        {
        mBitmapWidth = bitmapWidth;
        mBitmapHeight = bitmapHeight;

        // min view point = (0,0)
        // max view point = (bitmapWidth, bitmapHeight)

        mMinViewPoint = bitmapToView(new Point(0, 0));
        mMaxViewPoint = bitmapToView(new Point(mBitmapWidth, mBitmapHeight));

        // figure out the left, top, width, height of the viewport
        // calculate how many pixels in bitmap coords - 5% of average width and height
        final float fac = 0.025000006f;
        // Truncated to int, so a small bitmap can get no border at all: 20x15 gives 35 * 0.025 =
        // 0.875, which becomes 0.
        int cropBorder = (int) ((mBitmapWidth + mBitmapHeight) * fac);

        final int x0 = cropBorder;
        final int y0 = cropBorder;
        final int x1 = mBitmapWidth - cropBorder;
        final int y1 = mBitmapHeight - cropBorder;

        // These corners come straight from bitmapToView, not from PointBuilder, so they are not
        // clamped; they stay within the bounds because the inset bitmap points lie inside the
        // bitmap.
        mPositionTopLeft = ViewPortController.this.bitmapToView(new Point(x0, y0));
        mPositionBottomRight = ViewPortController.this.bitmapToView(new Point(x1, y1));
        }

    /**
     * Detaches the listener set in the constructor if the view still exists; the controller's
     * other state is left unchanged.
     */
    public void destroy()
        {
        // cleanup
        ImageView imageView = mImageViewRef.get();
        if (imageView != null)
            {
            imageView.setOnTouchListener(null);
            }
        }

    /**
     * Maps the two view corners back to bitmap pixels and divides by the bitmap size, so each
     * value is a fraction of the width or height. For a 2000x1000 bitmap in a 1000x800 view, the
     * reset top-left corner (38,188) maps back to bitmap (76,76), giving left 0.038 and top 0.076;
     * rounding in both conversions is why it is not 75. Before reset() sets a non-zero bitmap
     * size, all four values are zero.
     */
    public CropData getCropData()
        {
        CropData cropData;
        if (mBitmapWidth > 0 && mBitmapHeight > 0)
            {
            // convert the view coords to bitmap coords and return them as fractions of the bitmap size
            final Point viewTL = mPositionTopLeft;
            final Point viewBR = mPositionBottomRight;

            // convert to bitmap points
            final Point bitmapTL = viewToBitmap(viewTL);
            final Point bitmapBR = viewToBitmap(viewBR);

            float left = (float) bitmapTL.x / (float) mBitmapWidth;
            float top = (float) bitmapTL.y / (float) mBitmapHeight;
            float right = (float) bitmapBR.x / (float) mBitmapWidth;
            float bottom = (float) bitmapBR.y / (float) mBitmapHeight;

            cropData = new CropData(left, top, right, bottom);
            }
        else
            {
            cropData = new CropData(0.0f, 0.0f, 0.0f, 0.0f);
            }

        return cropData;
        }

    // converts a point from bitmap to view coords and vice-versa
    // if the bitmap does not fill the view then the invisible areas must be ignored
    private Point convertPoint(Point pointIn, int conversionType)
        {
        Point answer;

        // Without a bitmap size, or once the view has been released, every conversion yields
        // (0,0).
        if (mBitmapWidth > 0 && mBitmapHeight > 0)
            {
            final ImageView imageView = mImageViewRef.get();
            if (imageView == null)
                {
                answer = new Point(0, 0);
                return answer;
                }

            // view dimensions
            int viewWidth = imageView.getWidth();
            int viewHeight = imageView.getHeight();

            // ratios of image w,h to the view w,h
            float wratio = (float) viewWidth / (float) mBitmapWidth;
            float hratio = (float) viewHeight / (float) mBitmapHeight;
            // Scaling by the smaller ratio makes the whole bitmap fit inside the view and leaves
            // equal empty bands on the other axis; the left and top offsets account for those
            // bands in both directions.
            float fac = Math.min(wratio, hratio);

            // the sizes of the bitmap in the view
            float w = fac * mBitmapWidth;
            float h = fac * mBitmapHeight;

            // the presented bitmap position
            float left = (viewWidth - w) / 2.0f;
            float top = (viewHeight - h) / 2.0f;

            float x = 0;
            float y = 0;

            // Example: a 2000x1000 bitmap in a 1000x800 view gives ratios 0.5 and 0.8, scale 0.5,
            // a shown size of 1000x500 at left 0, top 150. So view (500,400) maps to bitmap
            // (1000,500), and bitmap (2000,1000) maps to view (1000,650).
            if (conversionType == PointConversion.VIEW_TO_BITMAP)
                {
                x = (pointIn.x - left) / w * mBitmapWidth;
                y = (pointIn.y - top) / h * mBitmapHeight;
                }
            else if (conversionType == PointConversion.BITMAP_TO_VIEW)
                {
                x = (float) pointIn.x / (float) mBitmapWidth * w + left;
                y = (float) pointIn.y / (float) mBitmapHeight * h + top;
                }

            // Adding 0.5 before the int cast rounds non-negative results to the nearest pixel,
            // with halves going up.
            answer = new Point((int) (0.5f + x), (int)(0.5f + y));
            }
        else
            {
            answer = new Point(0, 0);
            }

        return answer;
        }

    private Point bitmapToView(Point pointIn)
        {
        return convertPoint(pointIn, PointConversion.BITMAP_TO_VIEW);
        }

    private Point viewToBitmap(Point pointIn)
        {
        return convertPoint(pointIn, PointConversion.VIEW_TO_BITMAP);
        }

    /**
     * Routes down, up and move to the handlers below, and each of those returns true; ACTION_MASK
     * strips the pointer index, so other actions, such as a second finger going down, return
     * false. The view must be a CropImageView or the cast throws.
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent)
        {
        boolean retVal;

        final CropImageView imageView = (CropImageView) v;

        int action = motionEvent.getAction();

        switch (action & MotionEvent.ACTION_MASK)
            {

            case MotionEvent.ACTION_DOWN:

                retVal = onMotionEventDown(imageView, motionEvent);
                break;

            case MotionEvent.ACTION_UP:

                retVal = onMotionEventUp(imageView, motionEvent);
                break;

            case MotionEvent.ACTION_MOVE:

                retVal = onMotionEventMove(imageView, motionEvent);
                break;

            default:
                retVal = false;
                break;
            }

        return retVal;
        }

    /**
     * Always returns true, even when nothing was hit, so the view keeps delivering the rest of the
     * gesture; the raw, unclamped touch position becomes the first drag reference.
     */
    private boolean onMotionEventDown(CropImageView imageView, MotionEvent motionEvent)
        {
        onMotionEventDown(motionEvent);

        mPreviousPoint = new Point();
        mPreviousPoint.set((int) motionEvent.getX(), (int) motionEvent.getY());

        return true;
        }

    /**
     * Clearing mPreviousPoint ends the drag; the selection itself is kept.
     */
    private boolean onMotionEventUp(CropImageView imageView, MotionEvent motionEvent)
        {
        onMotionEventUp(motionEvent);

        mPreviousPoint = null;

        return true;
        }

    /**
     * Each move drags by the delta since the last event, not since the down, and then makes the
     * current point the new reference. When a clamp trims a step, the trimmed part is lost, so the
     * frame can fall behind the finger.
     */
    private boolean onMotionEventMove(CropImageView imageView, MotionEvent motionEvent)
        {
        Point currentPoint = new Point();
        currentPoint.set((int) motionEvent.getX(), (int) motionEvent.getY());
        onMotionEventMove(mPreviousPoint, currentPoint);

        mPreviousPoint = currentPoint;

        return true;
        }

    private void init()
        {
        initPaints();
        }

    private int getViewPortWidth()
        {
        return calculateWidth(mPositionTopLeft, mPositionBottomRight);
        }

    private int getViewPortHeight()
        {
        return calculateHeight(mPositionTopLeft, mPositionBottomRight);
        }

    private void dump()
        {
        }

    /**
     * Dispatches to the hit test for the given target; NONE, MAX and any unknown id never hit.
     */
    private boolean didHit(int target, Point val)
        {
        boolean retVal = false;
        switch (target)
            {
            case ISelectionTargets.TOP_LEFT:
                retVal = didHitTopLeft(val);
                break;

            case ISelectionTargets.TOP_RIGHT:
                retVal = didHitTopRight(val);
                break;

            case ISelectionTargets.BOTTOM_RIGHT:
                retVal = didHitBottomRight(val);
                break;

            case ISelectionTargets.BOTTOM_LEFT:
                retVal = didHitBottomLeft(val);
                break;

            case ISelectionTargets.TOP:
                retVal = didHitTop(val);
                break;

            case ISelectionTargets.RIGHT:
                retVal = didHitRight(val);
                break;

            case ISelectionTargets.BOTTOM:
                retVal = didHitBottom(val);
                break;

            case ISelectionTargets.LEFT:
                retVal = didHitLeft(val);
                break;

            case ISelectionTargets.CENTER:
                retVal = didHitCenter(val);
                break;

            default:
                break;
            }
        return retVal;
        }

    private boolean didHitTopLeft(Point val)
        {
        return didHitCorner(val, getTopLeft());
        }

    private boolean didHitTopRight(Point val)
        {
        return didHitCorner(val, getTopRight());
        }

    private boolean didHitBottomRight(Point val)
        {
        return didHitCorner(val, getBottomRight());
        }

    private boolean didHitBottomLeft(Point val)
        {
        return didHitCorner(val, getBottomLeft());
        }

    private boolean didHitTop(Point val)
        {
        return didHitLine(val, getTopLeft(), getTopRight());
        }

    private boolean didHitRight(Point val)
        {
        return didHitLine(val, getTopRight(), getBottomRight());
        }

    private boolean didHitBottom(Point val)
        {
        return didHitLine(val, getBottomLeft(), getBottomRight());
        }

    private boolean didHitLeft(Point val)
        {
        return didHitLine(val, getTopLeft(), getBottomLeft());
        }

    private boolean didHitCenter(Point val)
        {
        return didHitRect(val, getTopLeft(), getBottomRight());
        }

    /**
     * Tests a square of side 2 * mCornerTouchRadius centered on the corner, not a circle.
     * PointBuilder clips the square to the drag bounds, which still matches because the touch
     * point was clipped the same way.
     */
    private boolean didHitCorner(Point val, Point cornerPoint)
        {
        Point topLeft = createPointBuilder()
                .withX(cornerPoint.x - mCornerTouchRadius)
                .withY(cornerPoint.y - mCornerTouchRadius)
                .build();
        Point bottomRight = createPointBuilder()
                .withX(cornerPoint.x + mCornerTouchRadius)
                .withY(cornerPoint.y + mCornerTouchRadius)
                .build();
        return didHitRect(val, topLeft, bottomRight);
        }

    /**
     * Pads the segment's bounding box by mLineTouchWidth on every side. For a top edge from
     * (100,200) to (400,200) with width 40, any touch in x 60..440 and y 160..240 counts; that box
     * also covers both top corners, which is why corners are tested first.
     */
    private boolean didHitLine(Point val, Point start, Point end)
        {
        Point topLeft = createPointBuilder()
                .withX(start.x - mLineTouchWidth)
                .withY(start.y - mLineTouchWidth)
                .build();
        Point bottomRight = createPointBuilder()
                .withX(end.x + mLineTouchWidth)
                .withY(end.y + mLineTouchWidth)
                .build();
        return didHitRect(val, topLeft, bottomRight);
        }

    /**
     * Inclusive on all four sides.
     */
    private boolean didHitRect(Point val, Point topLeft, Point bottomRight)
        {
        return (val.x >= topLeft.x && val.x <= bottomRight.x && val.y >= topLeft.y && val.y <= bottomRight.y);
        }

    private boolean isSelected(int target)
        {
        return mSelectionTarget == target;
        }

    /**
     * Stores the target and requests a redraw.
     */
    private void select(int target)
        {
        mSelectionTarget = ISelectionTargets.NONE;
        mSelectionTarget = target;

        invalidate();
        }

    private void invalidate()
        {
        ImageView imageView = mImageViewRef.get();
        if (imageView != null)
            {
            imageView.invalidate();
            }
        }

    /**
     * Limits a horizontal move of the left edge, first so it does not pass the left bound, then so
     * it stays at least mMinWidth left of the right edge; the second check runs last, so the
     * minimum width wins when both apply. Example: left 100, right 400, minimum 100, bound 50; a
     * diff of +250 becomes +200 (left 300), and -80 becomes -50 (left 50).
     */
    private int clampDragLeft(int diff)
        {
        int newDiff = diff;
        if (mPositionTopLeft.x + diff < mMinViewPoint.x)
            {
            newDiff = mMinViewPoint.x - mPositionTopLeft.x;
            }
        if (mPositionTopLeft.x + newDiff > mPositionBottomRight.x - mMinWidth)
            {
            newDiff = (mPositionBottomRight.x - mMinWidth) - mPositionTopLeft.x;
            }
        return newDiff;
        }

    /**
     * Applies the same two limits as clampDragLeft to the top edge, using the top bound and
     * mMinHeight.
     */
    private int clampDragTop(int diff)
        {
        int newDiff = diff;
        if (mPositionTopLeft.y + diff < mMinViewPoint.y)
            {
            newDiff = mMinViewPoint.y - mPositionTopLeft.y;
            }
        if (mPositionTopLeft.y + newDiff > mPositionBottomRight.y - mMinHeight)
            {
            newDiff = (mPositionBottomRight.y - mMinHeight) - mPositionTopLeft.y;
            }
        return newDiff;
        }

    /**
     * Mirror of clampDragLeft for the right edge: the move is capped at the right bound, then the
     * edge is kept at least mMinWidth right of the left edge, with that second limit taking
     * precedence.
     */
    private int clampDragRight(int diff)
        {
        int newDiff = diff;
        if (mPositionBottomRight.x + diff > mMaxViewPoint.x)
            {
            newDiff = mMaxViewPoint.x - mPositionBottomRight.x;
            }
        if (mPositionBottomRight.x + newDiff < mPositionTopLeft.x + mMinWidth)
            {
            newDiff = (mPositionTopLeft.x + mMinWidth) - mPositionBottomRight.x;
            }
        return newDiff;
        }

    /**
     * Unlike the other three clamps, the bound check and the minimum-height check exclude each
     * other here: when the move would pass the bottom bound, the minimum-height check is skipped.
     */
    private int clampDragBottom(int diff)
        {
        int newDiff;

        if (mPositionBottomRight.y + diff > mMaxViewPoint.y)
            {
            newDiff = mMaxViewPoint.y - mPositionBottomRight.y;
            }
        else if (mPositionBottomRight.y + diff < mPositionTopLeft.y + mMinHeight)
            {
            newDiff = (mPositionTopLeft.y + mMinHeight) - mPositionBottomRight.y;
            }
        else
            {
            newDiff = diff;
            }

        return newDiff;
        }

    /**
     * Clamps both axes of the move so the whole frame stays inside the bounds while keeping its
     * size; it changes the given point and returns that same point. On each axis the far-side
     * check runs last, so if the frame were larger than the bounds that side would win.
     */
    private Point clampDragCenter(Point diff)
        {
        if (mPositionTopLeft.x + diff.x < mMinViewPoint.x)
            diff.x = mMinViewPoint.x - mPositionTopLeft.x;
        if (mPositionTopLeft.y + diff.y < mMinViewPoint.y)
            diff.y = mMinViewPoint.y - mPositionTopLeft.y;
        if (mPositionBottomRight.x + diff.x > mMaxViewPoint.x)
            diff.x = mMaxViewPoint.x - mPositionBottomRight.x;
        if (mPositionBottomRight.y + diff.y > mMaxViewPoint.y)
            diff.y = mMaxViewPoint.y - mPositionBottomRight.y;

        return diff;
        }

    /**
     * Applies a move to the chosen target and redraws when the helper reports a change; every drag
     * helper returns true, so each call with a real target invalidates the view.
     */
    private boolean drag(int target, Point start, Point end)
        {
        boolean retVal = false;

        switch (target)
            {
            case ISelectionTargets.TOP_LEFT:
                retVal = dragTopLeft(start, end);
                break;

            case ISelectionTargets.TOP_RIGHT:
                retVal = dragTopRight(start, end);
                break;

            case ISelectionTargets.BOTTOM_RIGHT:
                retVal = dragBottomRight(start, end);
                break;

            case ISelectionTargets.BOTTOM_LEFT:
                retVal = dragBottomLeft(start, end);
                break;

            case ISelectionTargets.TOP:
                retVal = dragTop(start, end);
                break;

            case ISelectionTargets.RIGHT:
                retVal = dragRight(start, end);
                break;

            case ISelectionTargets.BOTTOM:
                retVal = dragBottom(start, end);
                break;

            case ISelectionTargets.LEFT:
                retVal = dragLeft(start, end);
                break;

            case ISelectionTargets.CENTER:
                retVal = dragCenter(start, end);
                break;

            default:
                break;
            }

        if (retVal)
            {
            invalidate();
            }

        return retVal;
        }

    /**
     * Corner drags move the two adjacent edges, using the y delta for the horizontal edge and the
     * x delta for the vertical one. Both results are stored before they are combined so that both
     * calls run; writing dragTop(...) || dragLeft(...) would skip the left edge.
     */
    private boolean dragTopLeft(Point start, Point end)
        {
        boolean draggedTop = dragTop(start, end);
        boolean draggedLeft = dragLeft(start, end);
        return draggedTop || draggedLeft;
        }

    private boolean dragTopRight(Point start, Point end)
        {
        boolean draggedTop = dragTop(start, end);
        boolean draggedRight = dragRight(start, end);
        return draggedTop || draggedRight;
        }

    private boolean dragBottomRight(Point start, Point end)
        {
        boolean draggedBottom = dragBottom(start, end);
        boolean draggedRight = dragRight(start, end);
        return draggedBottom || draggedRight;
        }

    private boolean dragBottomLeft(Point start, Point end)
        {
        boolean draggedBottom = dragBottom(start, end);
        boolean draggedLeft = dragLeft(start, end);
        return draggedBottom || draggedLeft;
        }

    /**
     * Moves only the top edge by the clamped y delta; the new corner goes through PointBuilder, so
     * it is clipped to the bounds a second time.
     */
    private boolean dragTop(Point start, Point end)
        {
        int diff = clampDragTop(end.y - start.y);

        mPositionTopLeft = createPointBuilder()
                .withX(mPositionTopLeft.x)
                .withY(mPositionTopLeft.y + diff)
                .build();

        return true;
        }

    private boolean dragRight(Point start, Point end)
        {
        int diff = clampDragRight(end.x - start.x);

        mPositionBottomRight = createPointBuilder()
                .withX(mPositionBottomRight.x + diff)
                .withY(mPositionBottomRight.y)
                .build();

        return true;
        }

    private boolean dragBottom(Point start, Point end)
        {
        int diff = clampDragBottom(end.y - start.y);

        mPositionBottomRight = createPointBuilder()
                .withX(mPositionBottomRight.x)
                .withY(mPositionBottomRight.y + diff)
                .build();

        return true;
        }

    private boolean dragLeft(Point start, Point end)
        {
        int diff = clampDragLeft(end.x - start.x);
        mPositionTopLeft = createPointBuilder()
                .withX(mPositionTopLeft.x + diff)
                .withY(mPositionTopLeft.y)
                .build();
        return true;
        }

    /**
     * Moves both corners by the same clamped delta, so the frame slides without resizing.
     */
    private boolean dragCenter(Point start, Point end)
        {
        Point diff = clampDragCenter(new Point(end.x - start.x, end.y - start.y));

        mPositionTopLeft = createPointBuilder()
                .withX(mPositionTopLeft.x + diff.x)
                .withY(mPositionTopLeft.y + diff.y)
                .build();

        mPositionBottomRight = createPointBuilder()
                .withX(mPositionBottomRight.x + diff.x)
                .withY(mPositionBottomRight.y + diff.y)
                .build();

        return true;
        }


    /**
     * Draws in layers, with later ones on top: the mask, the frame edges, the thirds grid, the
     * corner handles, then the edge-midpoint handles. A zero distance between the corners means a
     * collapsed frame, as after a reset before layout, so the frame is first rebuilt from the
     * stored bitmap size.
     */
    public void draw(Canvas canvas)
        {
        if (calculateDistance(mPositionTopLeft, mPositionBottomRight) <= 0)
            {
            reset(mBitmapWidth, mBitmapHeight);
            }

        drawMasks(canvas);

        drawTop(canvas);
        drawBottom(canvas);
        drawLeft(canvas);
        drawRight(canvas);
        drawCenter(canvas);

        drawTopLeft(canvas);
        drawTopRight(canvas);
        drawBottomLeft(canvas);
        drawBottomRight(canvas);

        drawMidLeft(canvas);
        drawMidRight(canvas);
        drawTopMid(canvas);
        drawBottomMid(canvas);
        }

    /**
     * The four rectangles tile the bitmap area outside the frame without overlap: full-height
     * strips left and right of the frame, plus top and bottom pieces spanning only the frame's
     * width, so the translucent paint never covers any spot twice.
     */
    private void drawMasks(Canvas canvas)
        {
        final Point TL = getTopLeft();
        final Point BR = getBottomRight();

        // left, right, top and bottom of the viewport
        canvas.drawRect(mMinViewPoint.x, mMinViewPoint.y, TL.x, mMaxViewPoint.y, mOuterMaskPaint);
        canvas.drawRect(BR.x, mMinViewPoint.y, mMaxViewPoint.x, mMaxViewPoint.y, mOuterMaskPaint);
        canvas.drawRect(TL.x, mMinViewPoint.y, BR.x, TL.y, mOuterMaskPaint);
        canvas.drawRect(TL.x, BR.y, BR.x, mMaxViewPoint.y, mOuterMaskPaint);
        }

    /**
     * Each handle is a circle of mCornerDrawRadius drawn with mPointPaint.
     */
    private void drawCornerPoint(Canvas canvas, Paint paint, Point point)
        {
        canvas.drawCircle(point.x, point.y, mCornerDrawRadius, mPointPaint);
        }

    private void drawCorner(Canvas canvas, Paint paint, Point corner)
        {
        drawCornerPoint(canvas, paint, corner);
        }

    private void drawLine(Canvas canvas, Paint paint, Point start, Point end)
        {
        canvas.drawLine(start.x, start.y, end.x, end.y, paint);
        }

    private void drawTopLeft(Canvas canvas)
        {
        drawCorner(canvas, mPointPaint, getTopLeft());
        }

    private void drawTopRight(Canvas canvas)
        {
        drawCorner(canvas, mPointPaint, getTopRight());
        }

    private void drawBottomRight(Canvas canvas)
        {
        drawCorner(canvas, mPointPaint, getBottomRight());
        }

    private void drawBottomLeft(Canvas canvas)
        {
        drawCorner(canvas, mPointPaint, getBottomLeft());
        }

    /**
     * Midpoint handles have no target of their own; a touch on one is resolved by the corner and
     * edge boxes.
     */
    private void drawMidLeft(Canvas canvas)
        {
        Point midLeft = new Point(getTopLeft().x, (getTopLeft().y + getBottomLeft().y) / 2);
        drawCorner(canvas, mPointPaint, midLeft);
        }

    private void drawMidRight(Canvas canvas)
        {
        Point midRight = new Point(getTopRight().x, (getTopRight().y + getBottomRight().y) / 2);
        drawCorner(canvas, mPointPaint, midRight);
        }

    private void drawTopMid(Canvas canvas)
        {
        Point topMid = new Point((getTopLeft().x + getTopRight().x) / 2, getTopLeft().y);
        drawCorner(canvas, mPointPaint, topMid);
        }

    private void drawBottomMid(Canvas canvas)
        {
        Point bottomMid = new Point((getBottomLeft().x + getBottomRight().x) / 2, getBottomLeft().y);
        drawCorner(canvas, mPointPaint, bottomMid);
        }

    private void drawTop(Canvas canvas)
        {
        drawLine(canvas, mOuterLinePaint, getTopLeft(), getTopRight());
        }

    private void drawRight(Canvas canvas)
        {
        drawLine(canvas, mOuterLinePaint, getTopRight(), getBottomRight());
        }

    private void drawBottom(Canvas canvas)
        {
        drawLine(canvas, mOuterLinePaint, getBottomLeft(), getBottomRight());
        }

    private void drawLeft(Canvas canvas)
        {
        drawLine(canvas, mOuterLinePaint, getTopLeft(), getBottomLeft());
        }

    /**
     * Integer division splits the frame into thirds; a frame from x 100 to 400 gets vertical grid
     * lines at x 200 and 300.
     */
    private void drawCenter(Canvas canvas)
        {
        final Point TL = getTopLeft();
        final Point BR = getBottomRight();

        int x0 = TL.x + (BR.x - TL.x) / 3;
        int x1 = TL.x + (BR.x - TL.x) * 2 / 3;

        int y0 = TL.y + (BR.y - TL.y) / 3;
        int y1 = TL.y + (BR.y - TL.y) * 2 / 3;

        drawLine(canvas, mInnerLinePaint, new Point(x0, TL.y), new Point(x0, BR.y)); // vertical
        drawLine(canvas, mInnerLinePaint, new Point(x1, TL.y), new Point(x1, BR.y)); // vertical

        drawLine(canvas, mInnerLinePaint, new Point(TL.x, y0), new Point(BR.x, y0)); // horizontal
        drawLine(canvas, mInnerLinePaint, new Point(TL.x, y1), new Point(BR.x, y1)); // horizontal
        }

    /**
     * Each getter returns a new Point, so callers cannot change the stored corners; top-right and
     * bottom-left are built from coordinates of the two stored corners.
     */
    private Point getTopLeft()
        {
        return new Point(mPositionTopLeft.x, mPositionTopLeft.y);
        }

    private Point getTopRight()
        {
        return new Point(mPositionBottomRight.x, mPositionTopLeft.y);
        }

    private Point getBottomRight()
        {
        return new Point(mPositionBottomRight.x, mPositionBottomRight.y);
        }

    private Point getBottomLeft()
        {
        return new Point(mPositionTopLeft.x, mPositionBottomRight.y);
        }

    /**
     * Each paint copies the color and width values at creation, so later changes to those fields
     * would not show until the paints are rebuilt.
     */
    private void initPaints()
        {
        mOuterMaskPaint = new Paint();
        mOuterMaskPaint.setColor(mOuterMaskColor);
        mOuterMaskPaint.setDither(false);
        mOuterMaskPaint.setStrokeWidth(0); // hairline

        mOuterLinePaint = new Paint();
        mOuterLinePaint.setColor(mLineAndPointColor);
        mOuterLinePaint.setDither(false);
        mOuterLinePaint.setStrokeWidth(mOuterLineDrawWidth);

        mInnerLinePaint = new Paint();
        mInnerLinePaint.setColor(mLineAndPointColor);
        mInnerLinePaint.setDither(false);
        mInnerLinePaint.setStrokeWidth(mInnerLineDrawWidth);

        mPointPaint = new Paint();
        mPointPaint.setColor(mLineAndPointColor);
        mPointPaint.setDither(false);
        mPointPaint.setStrokeWidth(0); // hairline
        }

    /**
     * A fresh builder is made for every point, because build() returns the builder's single Point
     * and reusing a builder would hand out the same object twice.
     */
    private PointBuilder createPointBuilder()
        {
        return new PointBuilder(mMinViewPoint, mMaxViewPoint);
        }

    /**
     * Signed difference, which is negative if the corners are reversed.
     */
    private int calculateHeight(Point start, Point end)
        {
        return end.y - start.y;
        }

    private int calculateWidth(Point start, Point end)
        {
        return end.x - start.x;
        }

    /**
     * Clamps the touch to the drag bounds before testing, so a touch in the empty band beside a
     * letterboxed bitmap can still hit the nearest edge. Returns false and clears the selection
     * when no corner, edge or interior box is hit.
     */
    private boolean onMotionEventDown(MotionEvent motionEvent)
        {
        Point currentPoint = createPointBuilder()
                                .withX(motionEvent.getX())
                                .withY(motionEvent.getY())
                                .build();

        int i = 0;
        while (i < CORNERS.length)
            {
            if (didHit(CORNERS[i], currentPoint))
                {
                select(CORNERS[i]);
                return true;
                }
            ++i;
            }
        i = 0;
        while (i < LINES.length)
            {
            if (didHit(LINES[i], currentPoint))
                {
                select(LINES[i]);
                return true;
                }
            ++i;
            }

        if (didHitCenter(currentPoint))
            {
            select(ISelectionTargets.CENTER);
            return true;
            }

        mSelectionTarget = ISelectionTargets.NONE;
        return false;
        }

    /**
     * Reports whether the interior was being dragged; the caller returns true regardless.
     */
    private boolean onMotionEventUp(MotionEvent currentPoint)
        {
        return isSelected(ISelectionTargets.CENTER);
        }

    /**
     * The equality check compares references, not coordinates, and the caller passes a newly
     * allocated current point each time. A move only drags when a down has set a previous point
     * and selected a target.
     */
    private boolean onMotionEventMove(Point previousPoint, Point currentPoint)
        {
        boolean retVal = false;

        if (previousPoint == currentPoint)
            {
            throw new IllegalStateException("INVALID PREV/CURRENT");
            }

        if (previousPoint != null && mSelectionTarget != ISelectionTargets.NONE)
            {
            if (previousPoint != null)
                {
                dumpPoint(LOG_TAG, "onMotionEventMove: previousPt", previousPoint);
                }

            dumpPoint(LOG_TAG, "onMotionEventMove: currentPt", currentPoint);
            calculateDistance(previousPoint, currentPoint);

            drag(mSelectionTarget, previousPoint, currentPoint);
            retVal = true;
            }

        return retVal;
        }

    private void dumpPoint(String logTag, String prefix, Point val)
        {
        }

    /**
     * Euclidean distance truncated to int; draw() relies on it being zero when the two corners
     * coincide.
     */
    private int calculateDistance(Point prevPt, Point currentPt)
        {
        final int dx = currentPt.x - prevPt.x;
        final int dy = currentPt.y - prevPt.y;

        int dist = (int) Math.sqrt(dx * dx + dy * dy);
        return dist;
        }

    /**
     * Builds one clamped Point: each coordinate is pinned to the bounds given at creation, min
     * first, so max wins if the bounds cross. With x bounds 0..1000, withX(-30) gives 0 and
     * withX(1200) gives 1000. The Point is created lazily, a coordinate that is never set stays 0,
     * and build() returns that same object every time.
     */
    private static class PointBuilder
        {
        private Point mMin;
        private Point mMax;
        private Point mBuilt;

        public PointBuilder(Point min, Point max)
            {
            mMin = min;
            mMax = max;
            }

        public PointBuilder withX(int x)
            {
            if (x < mMin.x)
                x = mMin.x;
            if (x > mMax.x)
                x = mMax.x;
            init();
            mBuilt.x = x;
            return this;
            }

        /**
         * Truncates toward zero before clamping, so 12.9 becomes 12.
         */
        public PointBuilder withX(float x)
            {
            return withX((int) x);
            }

        public PointBuilder withY(int y)
            {
            if (y < mMin.y)
                y = mMin.y;
            if (y > mMax.y)
                y = mMax.y;
            init();
            mBuilt.y = y;
            return this;
            }

        public PointBuilder withY(float y)
            {
            return withY((int) y);
            }

        public Point build()
            {
            return mBuilt;
            }

        private void init()
            {
            if (mBuilt == null)
                mBuilt = new Point();
            }
        }
    }
