/*
 * Builds the three back-plane grids of a 3D plot box from the x, y and z ranges and a projection.
 * On each getSubElements call, chooseFaces builds the box's eight corners, drops the corner with
 * the greatest projected depth, and for each axis pair keeps the face that still has all four
 * corners. Each chosen face becomes a PlaneGrid with the same line and fill styling. Each grid
 * also gets one labelled edge taken from fixed corner positions. The face fields are shared state
 * that chooseFaces must fill before the grids are built.
 */
package garsatix.matplot_4j.d3d.app.element;

import java.util.ArrayList;
import java.util.List;

import garsatix.matplot_4j.d3d.base.element.PrimitiveElement;
import garsatix.matplot_4j.d3d.base.element.CompositeElement;
import garsatix.matplot_4j.d3d.base.element.AbstractElement;
import garsatix.matplot_4j.d3d.base.speg.Projection;
import garsatix.matplot_4j.d3d.base.speg.Point3D;
import garsatix.matplot_4j.d3d.base.speg.Range;
import garsatix.matplot_4j.style.ColorHelper;

public class GridBox extends AbstractElement implements CompositeElement{
	//三维坐标轴的范围
	private Range zRange;
    private Range yRange;
    private Range xRange;
    //最近的投影操作
    private Projection projection;
    
    //各个坐标平面
    private   List<Point3D> xyFace = null;
    /**
     * These stay null until chooseFaces runs, and they are replaced on every getSubElements call.
     */
    private   List<Point3D> xzFace = null;
    private   List<Point3D> yzFace = null;
    
    public GridBox( Range xRange,Range yRange,  Range zRange,
                    Projection projection ){
        this.xRange = xRange;
        this.yRange = yRange;
        this.zRange = zRange;
        this.projection = projection;
    }

	@Override
	public List<PrimitiveElement> getSubElements() {
		// This runs first because the PlaneGrid constructors below read the face fields. It is
		// redone on each call, so the choice follows the depth the projection reports at that
		// moment.
		chooseFaces();  
	    List<PrimitiveElement> elements = new ArrayList<PrimitiveElement>();
	    PlaneGrid xyPlaneGrid = new PlaneGrid(
	    		xyFace,
	    		PlaneGrid.PLANE_XY,
		    		projection.getXScale(),
		    		projection.getYScale());
		    xyPlaneGrid.setLineColor(ColorHelper.LIGHT_BLUE);
		    xyPlaneGrid.setFillColor(ColorHelper.SORLY_LIGHT_BLUE);
		    xyPlaneGrid.setLineAlpha(1.0f);
		    xyPlaneGrid.setLineWidth(0.3f);
		    xyPlaneGrid.setFillAlpha(0.39f);
		    // If getPoints keeps the order chooseFaces built, corners 2 and 3 of an xy face are
		    // (xmax, ymin) and (xmax, ymax). That edge holds x fixed, so PlaneGrid annotates the y
		    // ticks along x = xmax.
		    xyPlaneGrid.setEdge( xyPlaneGrid.getPoints().get(2),
		    		xyPlaneGrid.getPoints().get(3) );
		    PlaneGrid xzPlaneGrid = new PlaneGrid(
		    		xzFace,
		    		PlaneGrid.PLANE_XZ,
		    		projection.getXScale(),
		    		projection.getZScale());
		    xzPlaneGrid.setLineColor(ColorHelper.LIGHT_BLUE);
		    xzPlaneGrid.setFillColor(ColorHelper.SORLY_LIGHT_BLUE);
		    xzPlaneGrid.setLineAlpha(1.0f);
		    xzPlaneGrid.setLineWidth(0.3f);
		    xzPlaneGrid.setFillAlpha(0.39f);
		    // For an xz face in chooseFaces order, corners 1 and 3 are (xmin, zmax) and (xmax,
		    // zmax). That edge holds z fixed, so the x ticks are annotated along z = zmax.
		    xzPlaneGrid.setEdge( xzPlaneGrid.getPoints().get(1),
		    		xzPlaneGrid.getPoints().get(3) );
		    PlaneGrid yzPlaneGrid = new PlaneGrid(
		    		yzFace,
		    		PlaneGrid.PLANE_YZ,
		    		projection.getYScale(),
		    		projection.getZScale() );
		    yzPlaneGrid.setLineColor(ColorHelper.LIGHT_BLUE);
		    yzPlaneGrid.setFillColor(ColorHelper.SORLY_LIGHT_BLUE);
		    yzPlaneGrid.setLineAlpha(1.0f);
		    yzPlaneGrid.setLineWidth(0.3f);
		    yzPlaneGrid.setFillAlpha(0.39f);
		    // For a yz face, corners 2 and 3 are (ymax, zmin) and (ymax, zmax). That edge holds y
		    // fixed, so the z ticks are annotated along y = ymax.
		    yzPlaneGrid.setEdge( yzPlaneGrid.getPoints().get(2),
		    		yzPlaneGrid.getPoints().get(3) );
	    elements.add(xzPlaneGrid);
	    elements.add(yzPlaneGrid);
	    elements.add(xyPlaneGrid);	    
		return elements;
	}
	
	private void chooseFaces(){
        //返回当前的盒子表面
        //首先找出会遮挡视线的点（八个点里面最远的那个）
        //对于其他的点，具有三种情况：1 在yz平面上的xFace，2  在xz平面上的yFace   3 在xy平面的zFace
        double xmin = xRange.getBegin();
        // The corner order below fixes the order of every face list, because each face keeps its
        // corners in this order. PlaneGrid's range scan and the edge indices above rely on it.
        double xmax = xRange.getEnd();
        double ymin = yRange.getBegin();
        double ymax = yRange.getEnd();
        double zmin = zRange.getBegin();
        double zmax = zRange.getEnd();
        //8个顶点
        List<Point3D>  vertexs = new ArrayList<Point3D>(8);
        vertexs.add(new Point3D(xmin, ymin, zmin));
        vertexs.add(new Point3D(xmin, ymin, zmax));
        vertexs.add(new Point3D(xmin, ymax, zmin));
        vertexs.add(new Point3D(xmin, ymax, zmax));
        vertexs.add(new Point3D(xmax, ymin, zmin));
        vertexs.add(new Point3D(xmax, ymin, zmax));
        vertexs.add(new Point3D(xmax, ymax, zmin));
        vertexs.add(new Point3D(xmax, ymax, zmax));
        
        //找出距离观察点最远的点
        double deep = Double.MIN_VALUE;
        // The scan keeps the corner with the strictly greatest depth. On a tie, the earlier corner
        // wins.
        int index = -1;
        for (int i = 0; i < vertexs.size(); i++) {
			double d = projection.depth(vertexs.get(i));
			if(d>deep ){
				deep = d;
				index = i;
			}
		}
       // Seven corners remain. The three faces that touched the removed corner now have three
       // corners each, and the three opposite faces still have four.
       vertexs.remove(index);
       
       //然后再知道剩下的七个点是属与哪个面的
       List<Point3D> plane1 = new ArrayList<Point3D>();
       List<Point3D> plane2  = new ArrayList<Point3D>();
       List<Point3D> plane3 = new ArrayList<Point3D>();
       List<Point3D> plane4 = new ArrayList<Point3D>();
       List<Point3D> plane5  = new ArrayList<Point3D>();
       List<Point3D> plane6  = new ArrayList<Point3D>();
       Point3D p3d =null;
       // Each corner matches three of the six tests, one per axis, so it lands in three face
       // lists.
       for (int i = 0; i < vertexs.size(); i++) {
    		p3d = vertexs.get(i);
    		//平面1 ： x ==xmin
    		//平面2 ： x ==xmax
    		//平面3 ： y ==ymin
    		//平面4 ： y == ymax
    		//平面5 ： z == zmin
    		//平面6 ： z ==zmax
    		if(p3d.x == xmin){
    			plane1.add(p3d);
    		}
    		if(p3d.x == xmax){
    			plane2.add(p3d);
    		}
    		if(p3d.y == ymin){
    			plane3.add(p3d);
    		}
    		if(p3d.y == ymax){
    			plane4.add(p3d);
    		}
    		if(p3d.z == zmin){
    			plane5.add(p3d);
    		}
   			if(p3d.z == zmax){
   				plane6.add(p3d);
   			}
   		}
       
       // Example: if the corner removed was (xmax, ymax, zmax), plane6 (z = zmax) has three
       // corners and plane5 has four. xyFace then becomes the z = zmin face.
       xyFace = plane5.size()==4 ? plane5 :  plane6 ;
       xzFace = plane3.size()==4 ? plane3 :  plane4;
       yzFace = plane1.size()==4 ? plane1 :  plane2;
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible( visible);
	}

	@Override
	public boolean isVisible() {
		return super.isVisible();
	}

}
