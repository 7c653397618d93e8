package com.dalvelia.ihe.xds;

import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.soap.rsp.RspSoapSlot;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of utils for XDS.
 * 
 *
 */
public class XdsUtils
{
	/**
     * Transforms a list of slots from response to request type.
     * 
     * @param srcs the involved SOAP response slots to transform
     * 
     * @return a transformed list of SOAP request slots
     */
    public static List<ReqSoapSlot> transform(List<RspSoapSlot> srcs)
    {
    	// Each response slot becomes a new request slot with the same name and values, in source
    	// order. A null list throws NullPointerException.
    	List<ReqSoapSlot> dsts = new ArrayList<ReqSoapSlot>(srcs.size());
    	
    	for (int i = 0; i < srcs.size(); i++)
    	{
    		RspSoapSlot src = srcs.get(i);
    		ReqSoapSlot dst = new ReqSoapSlot(src.getName());
    		dst.addValues(src.getValues());
    		
    		dsts.add(dst);
    	}
    	
    	return dsts;
    }
    
    /**
     * Gets a XDS slot by its name.
     * 
     * @param slots the involved XDS slots
     * @param name the name of the slot
     * 
     * @return the found XDS slot, or {@code null} if it could not be found
     */
    public static ReqSoapSlot getSlot(List<ReqSoapSlot> slots, String name)
    {
        //check
        if (slots == null)
        {
            // A null list is treated as having no slots rather than as an error.
            return null;
        }
       
        //find
        for (int i = 0; i < slots.size(); i++)
        {
            // This calls name.equals, so a null name throws once the list is non-null. Only the
            // first slot with a matching name is returned, so later duplicates are never found.
            if (name.equals(slots.get(i).getName()))
            {
                return slots.get(i);
            }
        }
        
        return null;
    }
    
    /**
     * Gets the first value of a XDS slot.
     * 
     * @param slots the involved XDS slots
     * @param name the name of the slot
     * 
     * @return the found value, or {@code null} if it could not be found
     */
    public static String getSlotValue(List<ReqSoapSlot> slots, String name)
    {
        // The result is null for a null or empty list, for a missing slot, or when the slot has no
        // first value.
        String value = null;
        
        //check
        if ((slots != null) && (!slots.isEmpty()))
        {
            ReqSoapSlot foundSlot = getSlot(slots, name);
            if (foundSlot != null)
            {
                value = foundSlot.getFirstValue();
            }
        }
        
        return value;
    }
    
    /**
     * Gets the values of a XDS slot.
     * 
     * @param slots the involved XDS slots
     * @param name the name of the slot
     * 
     * @return the found values, or {@code null} if it could not be found
     */
    public static String[] getSlotValues(List<ReqSoapSlot> slots, String name)
    {
        String[] values = null;
        
        //check
        if ((slots != null) && (!slots.isEmpty()))
        {
            ReqSoapSlot foundSlot = getSlot(slots, name);
            if (foundSlot != null)
            {
                values = foundSlot.getValues();
            }
        }
        
        return values;
    }
    
    /**
     * Gets the first value of a XDS slot.
     * 
     * @param slots the involved XDS slots
     * @param name the name of the slot
     * 
     * @return the found value, or {@code null} if it could not be found
     */
    public static String getSlotValueRsp(List<RspSoapSlot> slots, String name)
    {
        String value = null;
        
        //check
        if ((slots != null) && (!slots.isEmpty()))
        {
            // The whole list is converted on every call before searching, so each lookup costs a
            // full pass over all slots.
            ReqSoapSlot foundSlot = XdsUtils.getSlot(transform(slots), name);
            if (foundSlot != null)
            {
                value = foundSlot.getFirstValue();
            }
        }
        
        return value;
    }
    
    /**
     * Gets the values of a XDS slot.
     * 
     * @param slots the involved XDS slots
     * @param name the name of the slot
     * 
     * @return the found values, or {@code null} if it could not be found
     */
    public static String[] getSlotValuesRsp(List<RspSoapSlot> slots, String name)
    {
        String[] values = null;
        
        //check
        if ((slots != null) && (!slots.isEmpty()))
        {
            ReqSoapSlot foundSlot = XdsUtils.getSlot(transform(slots), name);
            if (foundSlot != null)
            {
                values = foundSlot.getValues();
            }
        }
        
        return values;
    }
    
    /**
     * Sets the first value of a XDS slot.
     * 
     * @param slots the involved XDS slots
     * @param name the name of the slot
     * @param value the value to set
     * @param create determines if the slot should be created if it does not exist
     */
    public static void setSlotValue(List<ReqSoapSlot> slots, String name, String value, boolean create)
    {
        // A null or empty value is ignored, so the slot is neither created nor cleared.
        if ((value != null) && (!value.isEmpty()))
        {
            ReqSoapSlot foundSlot = XdsUtils.getSlot(slots, name);
            // When create is false, a missing slot stays absent. When create is true, the new slot
            // is appended at the end, and slots must not be null.
            if ((foundSlot == null) && (create))
            {
                foundSlot = new ReqSoapSlot(name);
                slots.add(foundSlot);
            }
            if (foundSlot != null)
            {
                foundSlot.setValue(value);
            }
        }
    }
    
    /**
     * Sets the values of a XDS slot.
     * 
     * @param slots the involved XDS slots
     * @param name the name of the slot
     * @param values the values to set
     * @param create determines if the slot should be created if it does not exist
     */
    public static void setSlotValues(List<ReqSoapSlot> slots, String name, String[] values, boolean create)
    {
        // A null or zero-length array is ignored, so this method cannot empty an existing slot.
        if ((values != null) && (values.length > 0))
        {
            ReqSoapSlot foundSlot = XdsUtils.getSlot(slots, name);
            if ((foundSlot == null) && (create))
            {
                foundSlot = new ReqSoapSlot(name);
                slots.add(foundSlot);
            }
            if (foundSlot != null)
            {
                foundSlot.setValues(values);
            }
        }
    }
}
