/*
 * Broadcasts a message intent that carries a type hint and a data string through the application
 * context to receivers of that action.
 */
package rs.core.api;

import android.content.Intent;

import rs.core.Application;

public class API
{
    public static final int RESULT_CANCELED = 0;
    public static final int RESULT_OK = -1;
    
    public void notify(String hint, String data)
    {
    	Intent i = new Intent("rs.core.message");
    	i.putExtra("Type", hint);
    	i.putExtra("Data", data);
    	
    	Application.getInstance().sendBroadcast(i);    	
    }
    
}
