package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;
import java.util.Map;

/**
 * Transfer object describing a workflow request.
 */
public class WorkflowRequestTO extends DataTransferObject {

	/**
	 * Get UUID.
	 */
	public String getUuid(){
		return this.getString( "uuid" );
	}

	/**
	 * Set UUID.
	 */
	public void setUuid( String uuid ) {
		this.set( "uuid" , uuid );
	}

	/**
	 * Get Id.
	 */
	public String getId(){
		return this.getString( "id" );
	}

	/**
	 * Set Id.
	 */
	public void setId( String id ) {
		this.set( "id" , id );
	}

	/**
	 * Get WorkFlow Template Id.
	 */
	public String getTemplateId(){
		return this.getString( "templateId" );
	}

	/**
	 * Set WorkFlow Template Id.
	 */
	public void setTemplateId( String templateId ) {
		this.set( "templateId" , templateId );
	}

	/**
	 * Get The saveable action of the workflow.
	 */
	public String getSaveableAction(){
		return this.getString( "saveableAction" );
	}

	/**
	 * Set the saveable action of the workflow.
	 */
	public void setSaveableAction( String saveableAction  ) {
		this.set( "saveableAction" , saveableAction  );
	}

	/**
	 * Get the type of the saveable object.
	 */
	public String getSaveableType(){
		return this.getString( "saveableType" );
	}
	
	/**
	 * Set the type of the saveable object.
	 */
	public void setSaveableType( String saveableType ){
		this.set( "saveableType" , saveableType );
	}

	/**
	 * Get the status of the request.
	 */
	public String getStatus() {
		return this.getString( "status" );
	}

	/**
	 * Set  the status of the request.
	 */
	public void setStatus( String status ) {
		this.set( "status" , status  );
	}

	/**
	 * Get  the class of the saveable object.<BR>
	 */
	public String getTargetClass(){
		return this.getString( "targetClass" );
	}
	
	/**
	 * Set the class of the saveable object.<BR>
	 */
	public void setTargetClass( String targetClass ){
		this.set( "targetClass" , targetClass );
	}
	
	/**
	 * Get  the id of the saveable object.<BR>
	 */
	public String getTarget(){
		return this.getString( "target" );
	}
	
	/**
	 * Set   the id of the saveable object.<BR>
	 */
	public void setTarget( String targetKey ){
		// The parameter name is targetKey, but the value is stored under "target", the key
		// getTarget reads.
		this.set( "target" , targetKey );
	}

	/**
	 * Get workflow check time.
	 */
	public Date getCheckedTike(){
		// The key "checkedTike" is spelled this way here and in the setter; a getter and setter
		// must use the same key to find the value.
		return this.getDate( "checkedTike" );
	}
	
	/**
	 * Set workflow check time.
	 */
	public void setCheckedTike( Date checkedTike ){
		this.set( "checkedTike" , checkedTike );
	}

	/**
	 * Get workflow checker.
	 */
	public String getChecker(){
		return this.getString( "checker" );
	}
	
	/**
	 * Set workflow checker.
	 */
	public void setChecker( String checker ){
		this.set( "checker" , checker );
	}

	/**
	 * Get the time/date when the workflow object is created.
	 */
	public Date getCreatedTime(){
		return this.getDate( "createdTime" );
	}

	/**
	 * Set the time/date when the workflow object is created.
	 */
	public void setCreatedTime( Date createTime ){
		this.set( "createdTime" , createTime );
	}
	
	/**
	 * Get the user who create the workflow object.
	 */
	public String getCreator(){
		return this.getString( "creator" );
	}

	/**
	 * Set the user who create the workflow object.
	 */
 	public void setCreator( String creator ){
		this.set( "creator" , creator );
	}

	/**
	 * Get the time/date when the workflow object is made.
	 */
	public Date getMadeTime(){
		return this.getDate( "madeTime" );
	}

	/**
	 * Set the time/date when the workflow object is made.
	 */
 	public void setMadeTime( Date madeDate ){
		this.set( "madeTime" , madeDate );
	}

	/**
	 * Get the maker of the workflow object.
	 */
	public String getMaker(){
		return this.getString( "maker" );
	}

	/**
	 * Set the maker of the workflow object.
	 */
	public void setMaker( String maker ){
		this.set( "maker" , maker );
	}

	/**
	 * Get The time/date when the workflow object is modified.
	 */
	public Date getModifiedTime(){
		return this.getDate( "modifiedTime" );
	}

	/**
	 * Set The time/date when the workflow object is modified.
	 */
	public void setModifiedTime( Date modifiedTime ){
		this.set( "modifiedTime" , modifiedTime );
	}

	/**
	 * Get The user who modify the workflow object.
	 */
	public String getModifier(){
		return this.getString( "modifier" );
	}

	/**
	 * Set the user who modify the workflow object.
	 */
	public void setModifier( String modifier ){
		this.set( "modifier" , modifier );
	}
	
	/*
	 * 
	 * Attribute Section
	 */

	/**
	 * Get the attribute1 of Char16.
	 */
	public String getAttr1Char16(){
		return this.getString( "attr1Char16" );
	}

	/**
	 * Set the attribute1 of Char16.
	 */
	public void setAttr1Char16( String attr1Char16 ){
		this.set( "attr1Char16" , attr1Char16 );
	}

	/**
	 * Get the attribute2 of Char16.
	 */
	public String getAttr2Char16(){
		return this.getString( "attr2Char16" );
	}

	/**
	 * Set the attribute2 of Char16.
	 */
	public void setAttr2Char16( String attr2Char16 ){
		this.set( "attr2Char16" , attr2Char16 );
	}

	/**
	 * Get the attribute3 of Char32.
	 */
	public String getAttr3Char32(){
		return this.getString( "attr3Char32" );
	}
	
	/**
	 * Set the attribute3 of Char32.
	 */
	public void setAttr3Char32( String attr3Char32 ){
		this.set( "attr3Char32" , attr3Char32 );
	}

	/**
	 * Get the attribute4 of Char32.
	 */
	public String getAttr4Char32(){
		return this.getString( "attr4Char32" );
	}

	/**
	 * Set the attribute4 of Char32.
	 */
	public void setAttr4Char32( String attr4Char32 ){
		this.set( "attr4Char32" , attr4Char32 );
	}

	/**
	 * Get the attribute5 of Char64.
	 */
	public String getAttr5Char64(){
		return this.getString( "attr5Char64" );
	}
	/**
	 * Set the attribute5 of Char64.
	 */
	public void setAttr5Char64( String attr5Char64 ){
		this.set( "attr5Char64" , attr5Char64 );
	}

	/**
	 * Get the attribute6 of Char64.
	 */
	public String getAttr6Char64(){
		return this.getString( "attr6Char64" );
	}

	/**
	 * Set the attribute6 of Char64.
	 */
	public void setAttr6Char64( String attr6Char64 ){
		this.set( "attr6Char64" , attr6Char64 );
	}

	/**
	 * Get the attribute7 of Char128.
	 */
	public String getAttr7Char128(){
		return this.getString( "attr7Char128" );
	}

	/**
	 * Set the attribute7 of Char128.
	 */
	public void setAttr7Char128( String attr7Char128 ){
		this.set( "attr7Char128" , attr7Char128  );
	}

	/**
	 * Get the attribute8 of Char256.
	 */
	public String getAttr8Char256(){
		return this.getString( "attr8Char256" );
	}

	/**
	 * Set the attribute8 of Char256.
	 */
	public void setAttr8Char256( String attr8Char256 ){
		this.set( "attr8Char256" , attr8Char256  );
	}
	
	/*
	 * 
	 * Flag2 Section
	 */

	/**
	 * Get the flag1. 
	 */
	public boolean getFlag1(){
		// Reads through getboolean, so a missing "flag1" gives whatever default that method
		// returns, not null.
		return this.getboolean( "flag1");
	}
	/**
	 * Get the flag1. 
	 */
	public boolean isFlag1(){
		// isFlag1 and getFlag1 read the same "flag1" key; both exist so either accessor naming
		// style finds the value.
		return this.getFlag1();
	}
	
	/**
	 * Set the flag1. 
	 */
	public void setFlag1( boolean flag1 ) {
		this.set( "flag1" , flag1 );
	}

	/**
	 * Get the flag2. 
	 */
	public boolean getFlag2(){
		return this.getboolean( "flag2");
	}
	/**
	 * Get the flag2. 
	 */
	public boolean isFlag2(){
		return this.getFlag2();
	}
	
	/**
	 * Set the flag2. 
	 */
	public void setFlag2( boolean flag ) {
		this.set( "flag2" , flag );
	}

	/*
	 * 
	 * Number2 Section
	 */

	/**
	 * Get the number1.
	 */
	public int getNumber1(){
		// Reads through getint, so a missing "number1" gives that method's default, not null.
		return this.getint( "number1" );
	}

	/**
	 * Set the number1.
	 */
	public void setNumber1( int number1 ) {
		this.set( "number1" , number1 );
	}

	/**
	 * Get the number2.
	 */
	public int getNumber2(){
		return this.getint( "number2" );
	}

	/**
	 * Set the number2.
	 */
	public void setNumber2( int number2 ) {
		this.set( "number2" , number2  );
	}


	/*
	 * 
	 * Time2 Section
	 */

	/**
	 * Get time1. 
	 */
	public Date getTime1(){
		return this.getDate( "time1");
	}

	/**
	 * Set the time1.
	 */
	public void setTime1( Date time1 ) {
		this.set( "time1" , time1 );
	}

	/**
	 * Get time2. 
	 */
	public Date getTime2(){
		return this.getDate( "time2");
	}

	/**
	 * Set the time2.
	 */
	public void setTime2( Date time2 ) {
		this.set( "time2" , time2 );
	}

	/*
	 * 
	 * Property Section
	 */
	
	/**
	 * Get the version of the workflow object.
	 */
	public int getVersion(){
		return this.getint( "version" );
	}

	/**
	 * Set the version of the workflow object.
	 */
	public void setVersion( int version ) {
		this.set( "version" , version );
	}

	/**
	 * Get if the status of the request is completed.
	 */
	public boolean getComplete(){
		// The key "isComplete" differs from the property name "complete"; getComplete, isComplete
		// and setComplete must all use this same key.
		return this.getboolean( "isComplete");
	}
	
	/**
	 * Get if the status of the request is completed.
	 */
	public boolean isComplete(){
		return this.getComplete();
	}
	
	/**
	 * Set the status of the request is completed.
	 */
	public void setComplete( boolean isCompleted ) {
		this.set( "isComplete" , isCompleted );
	}

	/**
	 * Get if the status of the request is deleting.
	 */
	public boolean getDeleting(){
		return this.getboolean( "isDeleting");
	}

	/**
	 * Get if the status of the request is deleting.
	 */
	public boolean isDeleting(){
		return this.getDeleting();
	}

	/**
	 * Set the status of the request is deleting.
	 */
	public void setDeleting( boolean isDeleting ) {
		this.set( "isDeleting" , isDeleting );
	}

	/**
	 * Get if the status of the request is editable.
	 */
	public boolean getEditable(){
		return this.getboolean( "isEditable");
	}

	/**
	 * Get if the status of the request is editable.
	 */
	public boolean isEditable(){
		return this.getEditable();
	}

	/**
	 * Set the status of the request is editable.
	 */
	public void setEditable( boolean isEditable ) {
		this.set( "isEditable" , isEditable );
	}

	/**
	 * Get if the status of the request is new.
	 */
	public boolean getNew(){
		return this.getboolean( "isNew");
	}

	/**
	 * Get if the status of the request is new.
	 */
	public boolean isNew(){
		return this.getNew();
	}

	/**
	 * Set the status of the request is new.
	 */
	public void setNew( boolean isNew ) {
		this.set( "isNew" , isNew );
	}

	/*
	 * 
	 * SaveableInfos Section
	 */

	/**
	 * Get the SaveableInfos of the request.
	 */
	public Object[] getSaveableInfos(){
		Object[] objs = this.getObjects( "saveableInfos") ;
		if( objs == null ){
			// An absent or null "saveableInfos" entry gives null, not an empty array, so callers
			// must check for null.
			return null ;
		}

		Object[] result = new Object[ objs.length ] ;
		for( int i = 0 ; i < objs.length ; i++ ){
			// Copies element by element into a new array, so replacing a slot in the returned
			// array leaves the stored array untouched; the elements themselves are shared, not
			// copied.
			result[ i ] = objs[ i ];
		}

		return result ;
	}

	/**
	 * Set the SaveableInfos of the request.
	 */
	public void setSaveableInfos( Object[] infos ) {
		this.set( "saveableInfos" , infos );
	}

	/*
	 * 
	 * HistoryEntry Section
	 */

	/**
	 * Get the History list of the request.
	 */
	public HistoryEntryTO[] getHistories(){
		Object[] hs = this.getObjects( "histories" ) ;
		if( hs == null ){
			// An absent "histories" entry gives null rather than an empty array.
			return null ;
		}

		HistoryEntryTO[] result = new HistoryEntryTO[ hs.length ] ;

		for( int i = 0; i < result.length; i ++ ){
			// Each stored entry is read back as a Map and wrapped in a fresh HistoryEntryTO, so
			// changing a returned entry does not change this object until setHistories is called
			// again.
			result[ i ] = new HistoryEntryTO() ;
			// Every stored element must be a Map; any other type throws ClassCastException here.
			result[ i ].setFrom( ( Map ) hs[ i ] ) ;
		}

		return result ;
	}

	/**
	 * Set the History list of the request.
	 */
	public void setHistories( HistoryEntryTO[] histories ) {
		// Histories are stored as plain maps from toMap(), not as transfer objects, so the stored
		// value holds only Map data; a null array stores null.
		Object[] hs = histories == null ? null : new Object[ histories.length ] ;

		// The hs null check ends the loop at once for a null array; a null element inside a
		// non-null array throws NullPointerException on toMap().
		for( int i = 0 ; hs != null && i < hs.length ; i++ ){
			hs[ i ] = histories[ i ].toMap() ;
		}

		this.set( "histories" , hs );
	}

	/*
	 * 
	 * AdditionalContents Section
	 */

	/**
	 * Get the String Array Content of the request.
	 */
	public String[] getContent(){
		Object[] contents = this.getObjects( "content" ) ;
		if( contents == null ){
			// An absent "content" entry gives null rather than an empty array.
			return null ;
		}

		String[] result = new String[ contents.length ] ;
		for( int i = 0; i < contents.length; i++ ){
			// Every stored element must be a String or null; any other type throws
			// ClassCastException.
			result[ i ] = ( String ) contents[i] ;
		}

		return result ;
	}

	/**
	 * Set the String Array Content of the request.
	 */
	public void setContent( String[] content ) {
		// The caller's array is passed to set as it is, unlike setHistories, which converts each
		// element first.
		this.set( "content" , content );
	}
}
