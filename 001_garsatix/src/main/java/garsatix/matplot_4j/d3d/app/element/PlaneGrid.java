/*
 * Draws one face of the plot box as a filled polygon with grid lines and, optionally, a labelled
 * axis along one edge. The constructor derives the face's two data ranges from its corners. Each
 * toDrawables call then recomputes the tick positions for both axes from the ranges and the
 * per-axis scales. It adds one grid line per tick across the face, and finally adds the axis, tick
 * marks and labels along the edge given by setEdge. The plane constant selects which two
 * coordinates vary and which one is fixed. It also sets the order of the "first" and "second"
 * ranges, scales and tick lists.
 */
package garsatix.matplot_4j.d3d.app.element;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import garsatix.common.gui.draw.Drawable;
import garsatix.matplot_4j.d3d.base.element.Polygon3D;
import garsatix.matplot_4j.d3d.base.element.Line3D;
import garsatix.matplot_4j.d3d.base.element.Text3D;
import garsatix.matplot_4j.d3d.base.speg.Projection;
import garsatix.matplot_4j.d3d.base.speg.Point3D;
import garsatix.matplot_4j.d3d.base.speg.Range;

public class PlaneGrid extends Polygon3D {

    /**
     * The first letter of each name is the first axis. For example, PLANE_XZ makes x the first
     * range and z the second, as computeRanges returns them.
     */
    public static final int PLANE_XY = 1;
    public static final int PLANE_YZ = 2;
    public static final int PLANE_XZ = 3;

    // 第一维上的范围
    private Range firstRange;
    // 第二维的范围
    private Range secondRange;

    /**
     * These are per-axis projection scales. computeTicks divides the pixel tick spacing by them to
     * get spacing in data units.
     */
    private double firstScale;
    
    private double secondScale;
    
    // 格子线所在平面
    private int plane;

    // 带有坐标值的格子线的点对，也就是位于图形框右下角的点对
    private Point3D edgeStart;
    /**
     * The edge is set through setEdge. While either end is null, buildAnnotations adds nothing.
     */
    private Point3D edgeEnd;
    // 是否显示刻度标签
    private boolean showLabels = true;
    // 是否可见
    private boolean visible = true;

    // 刻度线的长度
    private double tickLength = 8;

    // 同一维度上相邻刻度线的间距
    private final int tickSpacingPixels = 7 * 8;

    // 范围较大时，按固定数量划分刻度线
    private final int divisions = 10;

    // 第一维度上格子线所在的位置
    private List<Double> firstTicks;

    /**
     * Both tick lists are rebuilt in every toDrawables call, and buildAnnotations reads them
     * afterwards.
     */
    private List<Double> secondTicks;

    /**
     * plane is assigned before computeRanges because that method branches on it. A plane value
     * other than the three constants makes computeRanges return null, and ranges[0] then fails.
     */
    public PlaneGrid(List<Point3D> points, int _plane,
            double scale1, double scale2) {
        super(points);
        plane = _plane;
        this.firstScale = scale1;
        this.secondScale = scale2;
        Range[] ranges = computeRanges();
        this.firstRange = ranges[0];
        this.secondRange = ranges[1];
    }


    /**
     * Starts from the base polygon's drawables and appends, in order, the first-axis grid lines,
     * the second-axis grid lines and then the edge annotations.
     */
    @Override
    public List<Drawable> toDrawables(Projection projection) {
        List<Drawable> elements = super.toDrawables(projection);

        // Recomputing here lets the ticks follow the current scales, and buildAnnotations at the
        // end needs them filled.
        firstTicks = computeTicks(firstRange, firstScale);
        secondTicks = computeTicks(secondRange, secondScale);
        // 在第一维上选择格子线
        for (int i = 0; i < firstTicks.size(); i++) {
            double tick = firstTicks.get(i);
            Line3D element = null;
            // 当前边框在XY平面上
            if (plane == PLANE_XY) {
                // Every corner of the face shares the fixed coordinate, so corner 0 supplies it.
                // Each first-axis tick becomes a line spanning the whole second range at that
                // coordinate.
                double z = points.get(0).z;
                double min = secondRange.getBegin();
                double max = secondRange.getEnd();
                element = new Line3D(new Point3D(tick, min,
                        z),
                        new Point3D(tick, max, z));
            } else if (plane == PLANE_YZ) {
                double x = points.get(0).x;
                double min = secondRange.getBegin();
                double max = secondRange.getEnd();
                element = new Line3D(
                        new Point3D(x, tick,
                                min),
                        new Point3D(x, tick, max));

            } else if (plane == PLANE_XZ) {
                double y = points.get(0).y;
                double min =secondRange.getBegin();
                double max =secondRange.getEnd();
                element = new Line3D(
                        new Point3D(tick, y,
                                min),
                        new Point3D(tick, y, max));

            }
            // 第一个和最后一个刻度线以及0处的线是黑色的（前两者和盒子边界重合）
            if (i == 0 || i == firstTicks.size() - 1 || tick == 0) {
                element.setColor(Color.BLACK);
            } else {
                element.setColor(lineColor);
                element.setAlpha(lineAlpha);
            }
            element.setLineWidth(lineWidth);
            // 获得当前的线在给定投影下的绘制元素
            elements.add(element.toDrawables(projection).get(0));
        }

        // 当前在第二维上画线
        for (int i = 0; i < secondTicks.size(); i++) {
            double tick = secondTicks.get(i);
            Line3D element = null;
            if (plane == PLANE_XY) {
                double z = points.get(0).z;
                double min = firstRange.getBegin();
                double max = firstRange.getEnd();
                element = new Line3D(
                        new Point3D(min, tick, z),
                        new Point3D(max, tick, z));
            } else if (plane == PLANE_YZ) {
                double x = points.get(0).x;
                double min = firstRange.getBegin();
                double max =firstRange.getEnd();
                element = new Line3D(
                        new Point3D(x, min, tick),
                        new Point3D(x, max, tick));

            } else if (plane == PLANE_XZ) {
                double y = points.get(0).y;
                double min = firstRange.getBegin();
                double max =firstRange.getEnd();
                element = new Line3D(
                        new Point3D(min, y, tick),
                        new Point3D(max, y, tick));
            }
            // The same colouring rule applies to the second axis: both ends and any tick exactly
            // at 0 are black.
            if (i == 0 || i == secondTicks.size() - 1 || tick == 0) {
                element.setColor(Color.BLACK);
            } else {
                element.setColor(lineColor);
                element.setAlpha(lineAlpha);
            }
            element.setLineWidth(lineWidth);
            elements.add(element.toDrawables(projection).get(0));
        }
        //添加标签
        elements.addAll(buildAnnotations(projection));
        return elements;
    }
    
    // 构建刻度线和标签
    private   List<Drawable>  buildAnnotations(Projection projection){
    	List<Drawable> elements = new LinkedList<Drawable>();
    	// Without an edge, no axis line, tick marks or labels are drawn, and only the grid from
    	// toDrawables remains.
    	if(edgeStart==null || edgeEnd ==null) return elements;
    	//beigin-->end
    	Point3D beigin = edgeStart; 
        Point3D end = edgeEnd ;
        Point3D zero = null; 
        for (int i = 0; i < points.size(); i++) {
        	if(points.get(i).equals(beigin) || points.get(i).equals(end)) continue;
        	zero = points.get(i);
        	break;
		}
        //标签文字离刻度的距离
        double disance = 2.3;
        //标签位置
        double d2 = 2.0;
        double tick = 0;
        double pos = 0;
        // Offsets are tickLength divided by a projection value. With tickLength 8 and
        // projection.getXScale() of 4, the axis sits 2 out, the marks are 2.3 long and the labels sit
        // 9.2 past the axis.
        if(plane == PLANE_XY){//xy平面
        	// The coordinate the edge holds fixed picks the annotated axis. Here x is fixed, so
        	// the edge runs along y and secondTicks (the y ticks) are marked. The axis line is
        	// pushed out along x by tickLength over the x scale.
        	if(beigin.x == end.x){
        		//在x==起始处
        		//轴线的位置
        		pos = beigin.x + (tickLength / projection.getXScale());
        		//刻度线的长度
        		double tickLen = (tickLength * disance) /  projection.getXScale() ;
        		// 轴线
        		elements.add(new Line3D(new Point3D(pos, beigin.y, beigin.z),
	                   new Point3D(pos, end.y, end.z)).toDrawables(projection).get(0));
        		for (int i = 0; i < secondTicks.size(); i++) {
        			tick = secondTicks.get(i);
        			elements.add(new Line3D(new Point3D(pos, tick, beigin.z),
        	 	                   new Point3D(pos+tickLen/2, tick, end.z)).toDrawables(projection).get(0));
        			// 以min开头，max结尾
        			if(i <=0 || i >= secondTicks.size()-1) continue;
        			if(showLabels){
        				// Labels use two decimals, so a tick at 7.6 reads "7.60". They sit tickLen
        				// * d2 beyond the axis line.
        				elements.add(new Text3D(pos + tickLen *d2 ,tick, end.z,  
        					  String.format("%.2f", secondTicks.get(i))).toDrawables(projection).get(0));   
        			}
				}
        		
        	}else if(beigin.y == end.y){
        		//在y==起始处
        		pos =beigin.y + (tickLength / projection.getYScale());
        		// The edge runs along x at a fixed y, so firstTicks are marked and the axis is
        		// shifted along y by tickLength over the y scale.
        		double tickLen = (tickLength * disance) /  projection.getYScale() ;
	            //轴线
        		elements.add(new Line3D(new Point3D(beigin.x, pos,beigin.z),
                		new Point3D(end.x, pos, end.z)).toDrawables(projection).get(0));
        		for (int i = 0; i < firstTicks.size(); i++) {
        			tick = firstTicks.get(i);
        			elements.add(new Line3D(new Point3D(tick, pos, beigin.z),
			 	                   new Point3D(tick, pos-tickLen/2, end.z)).toDrawables(projection).get(0));
        			if(i <=0 || i >= firstTicks.size()-1) continue;
        			if(showLabels){
	        			elements.add(new Text3D(tick,pos +tickLen * d2, end.z,  
	        					  String.format("%.2f", firstTicks.get(i))).toDrawables(projection).get(0));  
        			}
				}
        	}
        }else if(plane == PLANE_XZ){//xz
        	// On an xz face with x fixed, the edge runs along z. The z ticks (secondTicks) are
        	// marked, with the axis shifted along x.
        	if(beigin.x == end.x){
        		//在x==起始处
        		pos = beigin.x + (tickLength / projection.getXScale());
        		double tickLen = (tickLength * disance) /  projection.getXScale() ;
        		//轴线
        		elements.add(new Line3D(new Point3D(pos, beigin.y, beigin.z),
	                   new Point3D(pos, end.y, end.z)).toDrawables(projection).get(0));
        		for (int i = 0; i < secondTicks.size(); i++) {
        			tick = secondTicks.get(i);
        			elements.add(new Line3D(new Point3D(pos, beigin.y, tick ),
        	 	                   new Point3D(pos+tickLen/2, end.y, tick)).toDrawables(projection).get(0));
        			// 以min开头，max结尾
        			if(i <=0 || i >= secondTicks.size()-1) continue;
        			if(showLabels){
        				elements.add(new Text3D(pos + tickLen *d2 ,end.y, tick,  
        						  String.format("%.2f", secondTicks.get(i))).toDrawables(projection).get(0));   
        			}
				}
        	}else if(beigin.z == end.z){
        		//在z==起始处
        		pos =beigin.z + (tickLength / projection.getZScale());
        		// With z fixed, the edge runs along x. The x ticks (firstTicks) are marked, with
        		// the axis shifted along z by tickLength over the z scale.
        		double tickLen = (tickLength * disance) /  projection.getZScale() ;
	            //轴线
        		elements.add(new Line3D(new Point3D(beigin.x, beigin.y, pos),
	                		new Point3D(end.x, beigin.y, pos)).toDrawables(projection).get(0));
        		for (int i = 0; i < firstTicks.size(); i++) {
        			tick = firstTicks.get(i);
        			elements.add(new Line3D(new Point3D(tick, beigin.y,pos),
			 	                   new Point3D(tick, end.y, pos+tickLen/2 )).toDrawables(projection).get(0));
        			if(i <=0 || i >= firstTicks.size()-1) continue;
        			if(showLabels){
	        			elements.add(new Text3D(tick, end.y, pos +tickLen * d2,  
	        					  String.format("%.2f", firstTicks.get(i))).toDrawables(projection).get(0));  
        			}
				}
        		
        	}
        }else if(plane == PLANE_YZ){//yz
        	// On a yz face with y fixed, the edge runs along z. The z ticks (secondTicks) are
        	// marked, with the axis shifted along y.
        	if(beigin.y == end.y){
        		//在y==起始处
        		pos = beigin.y + (tickLength / projection.getYScale());
        		double tickLen = (tickLength * disance) /  projection.getYScale() ;
        		//轴线
        		elements.add(new Line3D(new Point3D(beigin.x, pos, beigin.z),
	                   new Point3D(end.x, pos, end.z)).toDrawables(projection).get(0));
        		for (int i = 0; i < secondTicks.size(); i++) {
        			tick = secondTicks.get(i);
        			elements.add(new Line3D(new Point3D(beigin.x, pos, tick ),
        	 	                   new Point3D(end.x , pos+tickLen/2, tick)).toDrawables(projection).get(0));
        			// 以min开头，max结尾
        			if(i <=0 || i >= secondTicks.size()-1) continue;
        			if(showLabels){
        				elements.add(new Text3D(  end.x, pos + tickLen *d2,tick,  
        						  String.format("%.2f", secondTicks.get(i))).toDrawables(projection).get(0));   
        			}
				}
        	}else if(beigin.z == end.z){
        		//在z==起始处
        		pos =beigin.z + (tickLength / projection.getZScale());
        		// With z fixed, the edge runs along y. The y ticks (firstTicks) are marked, each
        		// spanning from half a tick length below the shifted axis up to it.
        		double tickLen = (tickLength * disance) /  projection.getZScale() ;
	            //轴线
        		elements.add(new Line3D(new Point3D(beigin.x, beigin.y, pos),
	                		new Point3D(end.x, end.y, pos)).toDrawables(projection).get(0));
        		for (int i = 0; i < firstTicks.size(); i++) {
        			tick = firstTicks.get(i);
        			elements.add(new Line3D(new Point3D(beigin.x, tick,pos-tickLen/2),
        					  new Point3D(end.x, tick, pos)).toDrawables(projection).get(0));
        			if(i <=0 || i >= firstTicks.size()-1) continue;
        			if(showLabels){
	        			elements.add(new Text3D(end.x, tick, pos + tickLen * d2,  
	        					  String.format("%.2f", firstTicks.get(i))).toDrawables(projection).get(0));  
        			}
				}
        		
        	}
        }
    	
    	return elements;
    }


    // 计算所在平面的范围
    private Range[] computeRanges() {
        // Each range's begin is corner 0's coordinate, and its end is the first later corner whose
        // coordinate differs. Example: the xy face corners (0,-1), (0,1), (4,-1), (4,1) give x
        // from 0 to 4 (at index 2) and y from -1 to 1 (at index 1). Begin is the minimum only when
        // corner 0 is the minimum corner, as in chooseFaces order.
        if (plane == PLANE_XY) {
            double xmin = points.get(0).x;
            double ymin = points.get(0).y;
            double xmax = 0;
            double ymax = 0;
            for (int i = 1; i < points.size(); i++) {
                if (points.get(i).x != xmin) {
                    xmax = points.get(i).x;
                    break;
                }
            }
            for (int i = 1; i < points.size(); i++) {
                if (points.get(i).y != ymin) {
                    ymax = points.get(i).y;
                    break;
                }
            }
            return new Range[] { new Range(xmin, xmax),
                    new Range(ymin, ymax) };
        } else if (plane == PLANE_YZ) {
            double ymin = points.get(0).y;
            double zmin = points.get(0).z;
            double ymax = 0;
            double zmax = 0;
            for (int i = 1; i < points.size(); i++) {
                if (points.get(i).y != ymin) {
                    ymax = points.get(i).y;
                    break;
                }
            }
            for (int i = 1; i < points.size(); i++) {
                if (points.get(i).z != zmin) {
                    zmax = points.get(i).z;
                    break;
                }
            }
            return new Range[] { new Range(ymin, ymax),
                    new Range(zmin, zmax) };

        } else if (plane == PLANE_XZ) {
            double xmin = points.get(0).x;
            double zmin = points.get(0).z;
            double xmax = 0;
            double zmax = 0;
            for (int i = 1; i < points.size(); i++) {
                if (points.get(i).x != xmin) {
                    xmax = points.get(i).x;
                    break;
                }
            }
            for (int i = 1; i < points.size(); i++) {
                if (points.get(i).z != zmin) {
                    zmax = points.get(i).z;
                    break;
                }
            }
            return new Range[] { new Range(xmin, xmax),
                    new Range(zmin, zmax) };

        }
        return null;
    }

    /**
     * The first tick is always min and the last is always max. toDrawables draws those two black,
     * and buildAnnotations gives them no label.
     */
    private List<Double> computeTicks(Range range, double scaleOfAxis) {
    	// The range's begin and end are read as min and max, so each loop below counts upward from
    	// begin.
    	double min = range.getBegin();
    	double max = range.getEnd();
        boolean isCrossNodeZero = false;
        // The test includes the endpoints, so a range that starts or ends at 0 takes the
        // zero-crossing path.
        if (min <= 0 && max >= 0) {
            isCrossNodeZero = true;
        }

        List<Double> ticks = new ArrayList<Double>();
        double delta;
        // When the range spans more than 561 pixels (56 * 10 + 1), it is split into 11 equal
        // steps. Otherwise, one step is 56 pixels in data units. Example: 2..10 at scale 10 spans
        // 80 pixels, so delta = 56 / 10 = 5.6.
        if ((max - min) * scaleOfAxis > tickSpacingPixels * divisions + 1) {
            delta = (max - min) / (divisions + 1.0);
        } else {
            delta = tickSpacingPixels / scaleOfAxis;
        }

        // The ticks are built symmetrically from 0. Example: -3..5 at scale 20 gives delta 2.8 and
        // ticks [-3, -2.8, 0, 2.8, 5]. If min or max is exactly 0, the value 0 appears twice in
        // the list.
        if (isCrossNodeZero) {
            ticks.add(min);
            for (int i = 1; (-i * delta) > min; i++) {
                ticks.add(-i * delta);
            }
            ticks.add(0.0);
            for (int i = 1; i * delta < max; i++) {
                ticks.add(i * delta);
            }
            ticks.add(max);

        } else {
            // 从最小值开始，按间隔delta获得刻度
            for (int i = 0; min + i * delta < max; i++) {
                // Example: 2..10 with delta 5.6 adds 2 and 7.6, stops at 13.2, and then appends
                // 10, giving [2, 7.6, 10].
                ticks.add(min + i * delta);
            }
            ticks.add(max);
        }
        return ticks;
    }
    /**
     * The two points must share one coordinate (x, y or z) for buildAnnotations to pick a branch.
     * With none shared, nothing is annotated.
     */
    public void setEdge(Point3D _edgeStart, Point3D _edgeEnd) {
        edgeStart = _edgeStart;
        edgeEnd = _edgeEnd;
    }

    public double getTickLength() {
        return tickLength;
    }

    public void setTickLength(double tickLength) {
        this.tickLength = tickLength;
    }


}
