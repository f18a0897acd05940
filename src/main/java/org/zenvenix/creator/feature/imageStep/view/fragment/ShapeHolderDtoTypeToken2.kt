package org.zenvenix.creator.feature.imageStep.view.fragment

import com.google.gson.reflect.TypeToken
import org.zenvenix.creator.restapi.model.ShapeHolderDTO

class ShapeHolderDtoTypeToken2 : TypeToken<ShapeHolderDTO>()
