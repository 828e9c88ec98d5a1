/*
 * Light grey, 26 percent opaque bold text at size 66, built from fixed pieces.
 */
package garsatix.common.gui.draw.drawable;

import java.awt.Color;
import java.awt.Font;

public class WatermarkDrawable extends TextDrawable { 
	public WatermarkDrawable(double centerX,double y){
		// The centerX argument goes to the left-aligned constructor, so it is the start x, not a
		// centre.
		super(buildText(),centerX,y,Color.LIGHT_GRAY,0.26f);
		super.setFont(new Font("宋体", Font.BOLD, 66));
	}

	private static String buildText(){
		StringBuffer sb = new StringBuffer();
		sb.append("Ma").append("tplo").append("t f").append("or J").append("ava");
		return sb+"";
	}
}
