/*
 * Css records characters as their integer code values in a list, in order of adding.
 */
package garsatix.matplot_4j.d3d.base.speg;

import java.util.ArrayList;
import java.util.List;

public class CssParser {
    class Css {
        List<Integer> chars = new ArrayList<Integer>();
        void add(char c) {
            chars.add((int) c);
        }
        void add(String s) {
        }
    }
}
