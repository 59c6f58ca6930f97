package eu.weldanor.weather.models;

/**
 * This class implements several models that, given an ambient temperature value, a cloudiness value and possibly some other
 * meteorological variables, outputs a sky temperature value. Be careful, all temperatures values to convert are meant to be in °C.
 */
public class SkyTemperatureModels {
    private static final double CELSIUS_TO_KELVIN = 273.15;

    /**
     * Computes the sky temperature (in °C) as an exponential function of the ambient temperature
     * (air temperature at 2 m above ground) following the model of Swinbank and Fuentes.
     * @param tempAmbient ambient temperatures in °C
     * @return array of sky temperatures in °C
     */
    public double[] skyTemperaturesSwinbankFuentes(double[] tempAmbient) {
        int n = tempAmbient.length;
        double[] tempSky = new double[n];
        for(int i=0; i<n; i++) {
            // Example: 20 °C is 293.15 K, giving 188.4 + 93.8 = 282.2 K, about 9.1 °C.
            tempSky[i] = 0.037536 * Math.pow((tempAmbient[i]+CELSIUS_TO_KELVIN), 1.5) + 0.32 * (tempAmbient[i]+CELSIUS_TO_KELVIN) - CELSIUS_TO_KELVIN;
        }
        return tempSky;
    }

    /**
     * Computes the sky temperature (in °C) from the sky emissivity following the model of Berdahl and Martin,
     * taking cloudiness and dew point into account.
     * @param cloudiness cloudiness expressed in octas (from 0 to 8 inclusive)
     * @param tempAmbient ambient temperatures in °C
     * @param tempDewPoint dew point temperatures in °C, same length as tempAmbient
     * @return array of sky temperatures in °C
     */
    public double[] skyTemperaturesBerdahlMartin(double[] cloudiness, double[] tempAmbient, double[] tempDewPoint) {
        double epsilonCloud = 0.84;
        int n = tempAmbient.length;
        // The length comes from tempAmbient, and cloudiness and dew point must match it.
        if (cloudiness.length != n || tempDewPoint.length != n)
            throw new IllegalArgumentException("Every specified array should have the same length.");
        double[] tempSky = new double[n];
        for (int i=0; i<n; i++) {
            // Converts octas to a cloud fraction from 0 to 1; values outside 0..8 are not checked.
            double fCloud = cloudiness[i]/8;
            // Dew point in °C is scaled by 1/100; at 10 °C this gives 0.711 + 0.056 + 0.007 =
            // 0.774.
            double epsilonSkyClear = 0.711 + 0.56*((tempDewPoint[i])/100.) + 0.73*Math.pow(tempDewPoint[i]/100., 2);
            // Clouds raise emissivity toward 1, weighted by 0.84.
            double epsilonSky = epsilonSkyClear + (1-epsilonSkyClear)*fCloud*epsilonCloud;
            // Example: an emissivity of 0.774 at 20 °C gives 0.938 × 293.15 ≈ 275.0 K, about 1.8
            // °C.
            tempSky[i] = Math.pow(epsilonSky, 0.25)*(tempAmbient[i]+CELSIUS_TO_KELVIN) - CELSIUS_TO_KELVIN;
        }
        return tempSky;
    }

}
