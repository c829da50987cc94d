/*
 * Contract for exceptions whose event type and event category are set through two setters.
 */
package com.galtenex.am.dto.exception;

import com.galtenex.am.dto.bean.EnumConstant;

public interface IExceptionWithMultipleEventType {
    public void setEventType(EnumConstant.EventTypeTO evType);
    public void setCategoryType(EnumConstant.EventCategoryTO evType);
}
