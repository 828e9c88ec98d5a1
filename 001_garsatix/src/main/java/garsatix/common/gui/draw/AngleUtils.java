/*
 * Maps angles into the range 0 to 2π, either given directly or as the direction from one point to
 * another.
 */
package garsatix.common.gui.draw;

import java.awt.geom.Point2D;

public class AngleUtils {
    /**
     * 角度范围规范为 0 ~ (PI*2)
     */
    public static double normalizeAngle(double angle) {
        double twice_pi = 2.0 * Math.PI;
        // Casting truncates toward zero, so 7 gives multiplier 1 and -7 gives -1: 7 becomes about
        // 0.717, -7 about 5.566, and -1 about 5.283.
        int multiplier = (int)(angle / twice_pi);
        if (angle >= 0.0) {
            if (multiplier==0) {
                return angle;
            }
            return angle - (twice_pi * multiplier);
        }
        if (multiplier==0) {
            return angle +  twice_pi;
        }
        return angle - (twice_pi * multiplier) + twice_pi;
    }

    public static double normalizeAngle(Point2D a, Point2D b) {
        double x1 = a.getX();
        double y1 = a.getY();
        double x2 = b.getX();
        double y2 = b.getY();
        // atan2 gives (-π, π]; with screen y pointing down, angles grow clockwise.
        double angle = Math.atan2((y2-y1),(x2-x1));
        return normalizeAngle(angle);
    }
}
