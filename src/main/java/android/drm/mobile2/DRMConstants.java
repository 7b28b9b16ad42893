package android.drm.mobile2;

/**
 * Result codes, flags and format ids shared with the native engine; values must match what it
 * returns and expects, so renumbering any of them breaks the mapping.
 */
public interface DRMConstants extends DRMROAPConstants{
    
    /**
     * Success is zero and the generic unknown error is negative, while the specific failures are
     * positive, so a plain nonzero test covers both kinds.
     */
    public static final int SISO_DRM_RESULT_SUCCESS					=    (0);						// Operation successfully completed
    public static final int SISO_DRM_RESULT_UNKNOWN_ERROR			=    (-1);		    			// Unkown Error
    public static final int SISO_DRM_RESULT_INVALID_ARG         	=    (1);						// Invalid Argument
    public static final int SISO_DRM_RESULT_PARSING_ERROR       	=    (2);						// Parsing Error
    public static final int SISO_DRM_RESULT_DB_ERROR                =    (3);						// Generic Database Error
    public static final int SISO_DRM_RESULT_INSUFFICIENT_MEMORY 	=    (4);						// Insufficient memory
    public static final int SISO_DRM_RESULT_INTERNAL_ERROR      	=    (5);						// Internal error
    public static final int SISO_DRM_RESULT_FILE_ERROR              =    (6);						// The file does not exist	
    public static final int SISO_DRM_RESULT_RIGHTS_SLOT_FULL		=    (7);						// The Stored rights slot is full of rights contexts	
    /**
     * Codes 8 to 13 describe the rights state rather than a system failure, so callers can tell
     * missing or expired rights apart from I/O or parse errors.
     */
    public static final int SISO_DRM_RESULT_VALID_NORIGHTS			=	 (8);   					// The rights context does not exist
    public static final int SISO_DRM_RESULT_VALID_EXPIRE			=	 (9);     					// The rights context(s) are expired
    public static final int SISO_DRM_RESULT_VALID_SUSPEND			=	 (10);   					// The rights context(s) are suspended
    public static final int SISO_DRM_RESULT_NOT_IN_DOMAIN			=	 (11);   					// The rights context(s) are not in domain
    public static final int SISO_DRM_RESULT_FILE_UNLOCK_ERROR       =    (12);						// The file is not locked	
    public static final int SISO_DRM_RESULT_VALID_RIGHTS_LOCKED     =    (13);						// The rights context(s) are locked
   
    public static final String DRM_UPDATE_SECURE_CLOCK              = "android.intent.action.DRM_UPDATE_SECURE_CLOCK";
    
    /**
     * Mode string in C stdio form, passed to the native open call as is.
     */
    public static final String DRM_MOPEN_READ = "rb";
    
    public static final int JNI_DRM_SUCCESS							=	(0);
	public static final int JNI_DRM_FAILURE						 	=	(-1);
    
    /**
     * Same order as the C fseek origins: from start, from current position, from end.
     */
    public static final int DRM_SEEK_SET							= (0);
	public static final int DRM_SEEK_CUR							= (1);
	public static final int DRM_SEEK_END							= (2);

	/**
	 * Zero asks for any permission; the others are single bits, so several can be combined with a
	 * bitwise OR.
	 */
	public static final int DRM_PERMISSION_ANY        			    = (0);  				/* Request possible permissions of the file */
    
    public static final int DRM_PERMISSION_PLAY           			= (1);  					/* Play permission */
    public static final int DRM_PERMISSION_DISPLAY        			= (2);  					/* Display permission */
    public static final int DRM_PERMISSION_EXECUTE        			= (4);  					/* Execute permission */
    public static final int DRM_PERMISSION_PRINT          			= (8);  					/* Print permission */
    public static final int DRM_PERMISSION_EXPORT_COPY    			= (0x10);  				/* Export Copy permission */
    public static final int DRM_PERMISSION_EXPORT_MOVE    			= (0x20);  				/* Export Move permission */
    
    public static final String DRM_MIMETYPE_RIGHTS_XML_STRING    	= "application/vnd.oma.drm.rights+xml";   			/**< XML rights object  */
    public static final String DRM_MIMETYPE_RIGHTS_WBXML_STRING  	= "application/vnd.oma.drm.rights+wbxml"; 				/**< WBXML rights object      */

    /* DRM message MIME types */
    public static final int DRM_MIMETYPE_MESSAGE                    = (1);
    public static final int DRM_MIMETYPE_RIGHTS_XML               	= (3);  					/**< XML rights object  */
    public static final int DRM_MIMETYPE_RIGHTS_WBXML             	= (4);  					/**< WBXML rights object      */
    
    /* Constraint Type */
    public static final int DRM_UNLIMITED		    				= (0x00);  				/* Unlimited */
    /**
     * Bit flags, so one rights object can carry several constraint types at once; they are not
     * listed in bit order.
     */
    public static final int DRM_COUNT		    					= (0x01);				/* Counted  */
    public static final int DRM_DATETIME		    				= (0x02);  				/* Start and End Time */
    public static final int DRM_INTERVAL		    				= (0x04);  				/* Interval from start */
    public static final int DRM_ACCUMULATED		    				= (0x10);  				/* Accumulated duration */
    public static final int DRM_TIMED_COUNT		    				= (0x08);  		/* Timed Count */
    public static final int DRM_SYSTEM		    					= (0x40);  				/* System constraint */
    public static final int DRM_INDIVIDUAL		    				= (0x20); 
    
    /**
     * Storage format of a DRM file; minus one is used when the type cannot be told.
     */
    public static final int DRM2_TYPE_FL                    		= (0); // WBXML,Unconverted FL
	public static final int DRM2_TYPE_CD                    		= (1); // Converted FL
	public static final int DRM2_TYPE_SSD                   		= (2);
	public static final int DRM2_TYPE_SD                    		= (3);
	public static final int DRM2_TYPE_UNDEFINE             			= (-1);
    
	public static final int UNDEFINE_FORMAT							= 0;
	public static final int OMA_DRM_V1								= 1;  	
	public static final int OMA_DRM_V2								= 2; 
	public static final int OMA_DRM_PDCF							= 3;
	
	/**
	 * Status codes in the nineties, kept out of the range of the engine result codes above so both
	 * can share one int return.
	 */
	public static final int DRM_LICENSE_NOT_FOUND                   = 91;
 	public static final int DRM_LICENSE_EXPIRED                     = 92;
 	public static final int DRM_NO_RIGHTS_ISSUER                   	= 93;
 	public static final int DRM_SILENT_URI                     		= 94;
 	public static final int DRM_NON_SILENT_URI                      = 95;
 	public static final int DRM_UNKNOWN_ERROR                  		= 90;
 	public static final int DRM_UNKNOWN_FILE_PATH                   = 98;
 	public static final int DRM_UNKNOWN_FILE_TYPE                   = 99;
 	public static final int DRM_CONTENT_REGISTRATION_SUCCESS 		= 96;
 	public static final int DRM_CONTENT_REGISTRATION_UNSUCCESS 		= 97;
    /**
     * grant timestamp types
     */
    public static final int DRM_TS_USER                             = (0);                  /**< use user input */
    public static final int DRM_TS_NITZ                             = (1);                  /**< use NITZ info. */
    public static final int DRM_TS_OCSP                             = (2);                  /**< use OCSP server */
    public static final int DRM_TS_DEFAULT_OCSP                     = (3);                  /**< use default OCSP server */
    /**
     * Upper bound on the timestamp source ids; valid sources are below this value.
     */
    public static final int DRM_TS_MAX                              = (4);                  /**< max value */

}
