/*
 * Interval of doubles stored so that begin never exceeds end, with reads for its center and width
 * and symmetric widening.
 */
package garsatix.matplot_4j.d3d.base.speg;

public class Range {
    private double begin, end;

    public Range(double value1, double value2) {
        if (value1 < value2) {
            begin = value1;
            end = value2;
        }
        else {
            begin = value2;
            end = value1;
        }
    }

    public double getBegin() {
        return begin;
    }

    public double getEnd() {
        return end;
    }

    public double getRangeCenter() {
        return (begin + end) / 2.0;
    }

    public double getRangeValue() {
        return end - begin;
    }

    public void expendScale(double requiredViewScale) {
        // Each side moves out by width times (scale - 1). Width 10 with scale 1.5 moves each end
        // by 5, giving width 20.
        double value = getRangeValue(), growth = (requiredViewScale - 1.0);
        begin -= value * growth;
        end += value * growth;
    }

    public void expendValue(double value) {
        // Uses the absolute value, so a negative argument widens the range just like a positive
        // one.
        begin -= value > 0 ? value : -value;
        end += value > 0 ? value : -value;
    }
}
