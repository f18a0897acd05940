package org.zenvenix.creator.restapi.model;

import com.google.gson.annotations.SerializedName;

public class CategoryDetailIData {

	@SerializedName("category")
	public CategoryData category = null;

}
