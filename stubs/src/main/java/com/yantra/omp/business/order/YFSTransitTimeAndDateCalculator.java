// Stand-in for the host platform's transit calculator: great-circle distance in kilometres.
package com.yantra.omp.business.order;

public class YFSTransitTimeAndDateCalculator {
	private static final double EARTH_RADIUS_KM = 6371.0;

	public static double getDistance(double lat1, double long1, double lat2, double long2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLong = Math.toRadians(long2 - long1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLong / 2) * Math.sin(dLong / 2);
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
	}
}
