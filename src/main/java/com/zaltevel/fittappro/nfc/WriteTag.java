package com.zaltevel.fittappro.nfc;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zaltevel.fittappro.Preferences;
import com.zaltevel.fittappro.R;
import com.zaltevel.fittappro.UpdateFitBitService;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Random;

import org.ndeftools.Message;
import org.ndeftools.util.activity.NfcTagWriterActivity;
import org.ndeftools.wellknown.TextRecord;

public class WriteTag extends NfcTagWriterActivity {

	static final String TAG = "WriteTag";
	private String mGlobalTag;
	
	private Context mContext;	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mContext = this;

        setContentView(R.layout.confirm_overwrite);
        
        //Start detecting tags
        setDetecting(true);
    }
	
	@Override
	protected NdefMessage createNdefMessage()
	{
		String tag_content;		
		String mTagPrefix = Preferences.getInstance(mContext).getTagPrefix();
			
		long rand_number = 100000000000000L + (long)(8.999E14F * (new Random().nextFloat()));		
		tag_content = mTagPrefix+"5555"+rand_number;          
        
        // Stored so writeNdefSuccess reports and forwards the value that was written, not a fresh
        // one.
        mGlobalTag = tag_content;
		
		Message message = new Message();

		TextRecord textRecord = new TextRecord();
        textRecord.setText(tag_content);
        textRecord.setEncoding(Charset.forName("UTF-8"));
        textRecord.setLocale(new Locale(Locale.getDefault().getLanguage()));
        textRecord.setId(new byte[0]);
        message.add(textRecord);
        
		Log.e(TAG, "ndef Message created");
					
		return message.getNdefMessage();
	}
	
	/**
	 * Called if writeNdef() failed for some reason.
	 */
	protected void writeNdefFailed(Exception e)
	{
		Log.e(TAG, "ndefWriteFailed" + e.toString());
		Toast.makeText(getApplicationContext(), "Writing tag failed. " +
				"Please use tags comparable to Mifare Ultralight (C)", Toast.LENGTH_LONG).show(); 
	}
	
	/**
	 * Called if a writeNdef() failed since the tag was not writable.
	 */
	public void writeNdefNotWritable()
	{
		Log.e(TAG, "tagNotWritable");
		Toast.makeText(getApplicationContext(), "Tag not writable. Please use tags" +
				" comparable to Mifare Ultralight (C)", Toast.LENGTH_LONG).show(); 
	}
	
	/**
	 * Called if a writeNdef() failed since the tag was too small.
	 */
	public void writeNdefTooSmall(int required, int capacity)
	{
		Log.e(TAG, "tagTooSmall. Required: " + required + " cap: " + capacity);
		Toast.makeText(getApplicationContext(), "Tag too small - the tag needs to be able " +
				"to hold 25 characters", Toast.LENGTH_LONG).show(); 
	}
		
	/**
	 * Called if a writeNdef() failed since the tag was a non-NDEF compatible tag.
	 */
	public void writeNdefCannotWriteTech()
	{
		Log.e(TAG, "writeNdefCannotWriteTech");
		Toast.makeText(getApplicationContext(), "Tag type not supported. Please use " +
				"tags comparable to Mifare Ultralight (C)", Toast.LENGTH_LONG).show(); 
	}
	
	/**
	 * Called if a writeNdef() was successful.
	 */
	protected void writeNdefSuccess()
	{
		Log.d(TAG, "ndefWriteSuccess. Written: " + mGlobalTag);
        // The written text is handed on whole, prefix included, as TagDetector hands it on when it
        // reads this tag later.
    	//Hand the written tag over to the UpdateFitBitService
        Intent svc = new Intent(mContext, UpdateFitBitService.class);
		svc.putExtra(UpdateFitBitService.INTENT_EXTRA_TAG, mGlobalTag);
    	
    	//Start the service with the given tag on the intent
    	startService(svc);	 		
				
		// Closes the writer once the service has been started; a failed write leaves it open for
		// another try.
		finish();
	}
	
	/**
	 * Called when Nfc is available and enabled in this activity. 
	 */
	protected void onNfcStateEnabled()
	{
		Log.d(TAG, "nfcAvailableEnabled");
	}
	protected void onNfcStateDisabled()
	{
		Log.d(TAG, "nfcAvailableDisabled");	
	}
	
	@Override
	protected void onNfcStateChange(boolean enabled)
	{
		if (enabled) {
			Log.d(TAG, "nfcSettingEnabled");
		} else {
			Log.d(TAG, "nfcSettingDisabled");
		}
    };
    
    	@Override
	protected void onNfcFeatureNotFound() {
		Log.d(TAG, "noNfcMessage");
		
	}
    	
    	public void writeRandomTagNumber(){}
	

	
}
