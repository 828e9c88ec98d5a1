/*
 * Static vector arithmetic on Vector3D components: a cross product returned as a new vector, and a
 * dot product.
 */
package garsatix.matplot_4j.d3d.base.speg;

public class VectorUtil {
    public static Vector3D cross(Vector3D v1, Vector3D v2) {
        double x = v1.y * v2.z - v2.y * v1.z;
        // Negating gives v1.z*v2.x - v1.x*v2.z, the usual y component.
        double y = -(v1.x * v2.z - v2.x * v1.z);
        double z = v1.x * v2.y - v2.x * v1.y;
        return new Vector3D(x, y, z);
    }

    public static double dot(Vector3D v1, Vector3D v2) {
        return v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
    }
}
