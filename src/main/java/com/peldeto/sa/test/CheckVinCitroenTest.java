/*
 * Prints OK or KO!! for whether CheckVinUtility.isCompliantWithCarModelCitroen accepts the VIN
 * given as the first command-line argument. With no argument, it checks a built-in sample VIN
 * instead.
 */
package com.peldeto.sa.test;

import com.peldeto.sa.utils.CheckVinUtility;

public class CheckVinCitroenTest {
	public static final void main(String[] args) throws Exception {
		if (args.length > 0) {
			String vin = args[0];
			if(CheckVinUtility.isCompliantWithCarModelCitroen(vin)) {
				System.out.println("Vin :" + vin + " OK");
			} else {
				System.out.println("Vin :" + vin + " KO!!");
			}
		} else {
			if(CheckVinUtility.isCompliantWithCarModelCitroen("8BC000000HI000000")) {
				System.out.println("Vin :8BC000000HI000000 OK");
			} else {
				System.out.println("Vin :8BC000000HI000000 KO!!");
			}
		}
	}
}
