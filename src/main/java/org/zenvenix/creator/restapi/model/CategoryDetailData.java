/*
 * Gson model holding one CategoryData, read from the JSON key category.
 */
package org.zenvenix.creator.restapi.model;

import com.google.gson.annotations.SerializedName;

public class CategoryDetailData {

	@SerializedName("category")
	public CategoryData category = null;

}
