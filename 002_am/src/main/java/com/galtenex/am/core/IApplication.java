package com.galtenex.am.core;

/**
 * An application whose access is authorized by the server, such as a web, business or physical
 * access application; its handler class gives the definitions of its kind.
 */
public interface IApplication extends IBaseObject {

	/**
	 * The application identifier, separate from the name.
	 */
	public String getApplicationId();

	/**
	 * Handler of one kind of application.
	 */
	public interface IAppHandler extends IModuleHandler, IModuleFeature.IHasAttributeDefinitions {

		/**
		 * For kinds of application that come with methods of their own; these are added to every
		 * application of the kind.
		 */
		public interface IHasPredefinedMethods {
			/**
			 * The method names to add to each application of the kind; an empty array adds none.
			 */
			public String[] getPredefinedMethods();
		}
	}
}
