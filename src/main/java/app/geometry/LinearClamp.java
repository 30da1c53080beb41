/*
 * Maps a value through a linear function built from two value pairs and clamps the result between
 * two bounds.
 */
package app.geometry;

public class LinearClamp {
    public float[] coefficients;
    public float maxValue;
    public float minValue;

    /**
     * Coefficients come from LinearSystem.solve; minValue is x1 and maxValue is y1.
     */
    public LinearClamp(float x0, float y0, float x1, float y1) {
        // apply uses coefficients[0] as slope and coefficients[1] as offset, matching rows of an
        // input and a constant 1.
        this.coefficients = LinearSystem.solve(
                new float[][] {
                        new float[]{x0, 1},
                        new float[]{y0, 1}
                },
                new float[]{x1, y1});

        this.maxValue = y1;
        this.minValue = x1;

    }

    public float apply(float value) {
        // Results stay within x1 to y1 when x1 is not larger than y1.
        return Math.max(
                this.minValue,
                Math.min(this.maxValue,
                        value * this.coefficients[0] + this.coefficients[1]));
    }
}
