/*
 * Contract for render back ends; RenderFactory calls render only after isUp reports true.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.RenderRequestModel;

public interface IRenderModel extends IServiceModel {
    boolean render(RenderRequestModel renderRequestModel) throws HSException;
}
