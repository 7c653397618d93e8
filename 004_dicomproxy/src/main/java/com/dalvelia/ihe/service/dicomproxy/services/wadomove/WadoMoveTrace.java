/*
 * A handler trace in category "MOV", stamped with its creation time, that also keeps the actor for
 * reading back. beginTask starts log capture on the given appender. endTask, to be called after
 * it, stores the captured buffer in the trace. It does nothing if beginTask never ran or the
 * appender yields null.
 */
package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

import com.dalvelia.arc.handler.common.HandlerTrace;
import com.dalvelia.ihe.service.monitor.HandlerTraceLogAppender;

public class WadoMoveTrace extends HandlerTrace
{
    protected HandlerTraceLogAppender appender;
    protected String actor;
	
    public WadoMoveTrace()
    {
    	super(System.currentTimeMillis());
    	content.put("cat", "MOV");
    }

    @Override
    public void setActor(String actor)
    {
    	this.actor = actor;
    	super.setActor(actor);
    }
    public String getActor()
    {
    	return actor;
    }
    
    public void beginTask(HandlerTraceLogAppender appender)
    {
    	this.appender = appender;
    	appender.beginTaskLogging();
    }
    public void endTask()
    {
    	if (appender == null)
    		return;
    	
    	StringBuilder sb = appender.endTaskLogging();
    	if (sb == null)
    		return;
    	setLogBuffer(sb);
    }

    
}
