/**
 * Named arrays of short code strings; "WN" and "BS" each appear in two arrays.
 */
interface ProductCodes {

	public String[] promoCodes = {"WN","BS","PROMO", "OP",};
	public String[] enCodes = {"EN"};
	public String[] aspCodes = {"ASP4","UNO2", "NOVA"};
	
	public String[] blbCodes = {"BLB3", "THM2", "PSO3", "NYLF", "WN",};
	public String[] ditCodes = {"DIT2", "PP10", "RF11", "BRC3", "BS"};
}
