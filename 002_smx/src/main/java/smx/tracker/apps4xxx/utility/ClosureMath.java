package smx.tracker.apps4xxx.utility;

import smx.tracker.DataTag;
import smx.tracker.DataTagDouble;
import smx.tracker.DataTagUnsigned32;
import smx.tracker.Tracker;
import smx.tracker.TrackerException;

/**
 * Converts measured counts into closure values against TMR distances. The TMR type and distances
 * are read from the tracker once, in the constructor, and never reread.
 */
public class ClosureMath {

	// -------------- Attributes ------------------------------------------
    private long TMR_Type 		= 0;										// Type of TMR (normal or extended)
    private double [] locationData = null;									// Stores location data 
    
    // ------------- Public Functions -----------------------------------------
    /**   Constructor
     * Reads the TMR_TYPE parameter and the distance parameters based on the value
     * of the TMR_TYPE parameter. All are one time reads.
     */
    public ClosureMath(Tracker trk)
    throws smx.tracker.TrackerException
    {
    	TMR_Type 		= readTMRType(trk);
    	// The type must be read first because it decides how many distances are read. For a type
    	// other than 0 or 1, locationData stays null.
    	locationData 	= readDistance(trk, TMR_Type);
    }
    
    /** Utility function to read the TMR_TYPE parameter
     */
    private long 
    readTMRType(Tracker trk)
    throws smx.tracker.TrackerException
    {
        DataTag tags[] = new DataTag[1];
        tags[0]	= new DataTagUnsigned32("TMR_TYPE.Int_Output");
        return ((Long)trk.readOneTimeData(tags)[0]).longValue();
    }
    
    /**
     * Access function to read the stored TMR_TYPE 
     */
    public long
    getTMRType()
    {
    	return TMR_Type;
    }
    
    /**
     * Utility function to read TMR_DIST and TMR_1_2_DIST parameters depending on the TMR Type parameter.
     * @param trk	:Tracker object
     * @param tmrType	:The TMR type
     * @return	:An array with the parameters in tmr forward direction followed by parameters in backward direction,
     * or null for an unknown TMR type
     * @throws TrackerException
     */
    private double [] 
    readDistance(Tracker trk, long tmrType)
    throws smx.tracker.TrackerException
    {
    	Object [] out = null;
    	if(tmrType == 0)
    	{
    		// Type 0 layout: index 0 is the forward distance and index 1 is the backward distance.
    		double [] tmrData = new double[2];
    		DataTag tags [] = new DataTag[2];
    		tags[0]	= new DataTagDouble("TMR_DIST.OutPut");
    		tags[1]	= new DataTagDouble("TMR_DIST_BACK.OutPut");
    		out 	= trk.readOneTimeData(tags);
    		tmrData[0]	= ((Double)out[0]).doubleValue();
    		tmrData[1]	= ((Double)out[1]).doubleValue();
    		return tmrData;
    	}
    	else if (tmrType == 1)
    	{
    		// Type 1 keeps the type 0 layout in indexes 0 and 1. It adds the segment 2 forward
    		// distance at index 2 and the segment 2 backward distance at index 3.
    		double [] tmrData = new double[4];
    		DataTag tags [] = new DataTag[4];
    		tags[0]	= new DataTagDouble("TMR_DIST.OutPut");
    		tags[1]	= new DataTagDouble("TMR_DIST_BACK.OutPut");
    		tags[2]	= new DataTagDouble("TMR_1_2_DIST.OutPut");
    		tags[3]	= new DataTagDouble("TMR_1_2_DIST_BACK.OutPut");
    		out = trk.readOneTimeData(tags);
    		tmrData[0]	= ((Double)out[0]).doubleValue();
    		tmrData[1]	= ((Double)out[1]).doubleValue();
    		tmrData[2]	= ((Double)out[2]).doubleValue();
    		tmrData[3]	= ((Double)out[3]).doubleValue();
    		return tmrData;
    	}
    	return null;
    }
    
    /**
     * Utility function to convert computed closure with raw encoder count as input into a unit which user can understand
     * @param segment	:The segment 2 is expected for an extended TMR type segment here actually refers to the other track.
     * @param direction	:Represent either the forward or backward direction
     * @param measured	:The value of encoder count
     * @return :computed closure to be displayed to user
     */
	public double 
	getClosureAgainstTMR(long segment, long direction, double measured) 
	{
		double closure = 0.0;
		// An unknown TMR type, or a direction other than 0 or 1, leaves closure at 0.0, so 0.0 is
		// returned. locationData is never indexed in those cases.
		if(TMR_Type == 0)
		{
			if(direction == 0)
				closure = (measured - locationData[0]);
			else if(direction == 1)
				closure = (measured - locationData[1]);
			
		}
		else if(TMR_Type == 1)
		{
			// Only the value 2 selects the second pair. Any other segment value uses indexes 0 and
			// 1.
			if(segment == 2)
			{
				if(direction == 0)
					closure = (measured - locationData[2]);
				else if(direction == 1)
					closure = (measured - locationData[3]);
			}
			else
			{
				if(direction == 0)
					closure = (measured - locationData[0]);
				else if(direction == 1)
					closure = (measured - locationData[1]);
			}	
		}
		
		// The difference is scaled down by 1e6. For example, measured 2,500,000 against a stored
		// 2,000,000 gives 0.5.
		return (closure/1e6);
	}
	
	/**
	 * Utility function to compute closure against a certain point against the encoder count tracked by tracker
	 * @param measured :Value of encoder count
	 * @param point	:Value of point against which closure is computed
	 * @return :computed closure to be displayed to user
	 */
	public double 
	getClosureAgainstPoint(double measured, double point) 
	{
		double closure = 0.0;
		// Here measured is scaled up by 1e6 to match the units of point, and the difference is
		// scaled back down. For example, measured 1.5 and point 1,000,000 give 0.5.
		closure 	= ((measured*1e6) - point);
		return (closure/1e6);
	}
}
