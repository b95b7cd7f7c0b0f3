/*
 * Returns FacadeEMService when the locator has a non-null "EdgeMicroService", else
 * FacadeRel150513, building a new facade on each call.
 */
package com.quavifen.edgemicro.emfacade;

import com.quavifen.kernel.service.ServiceLocator;

public class FacadeFactory {


    public static Facade getFacade() {

        if(ServiceLocator.getInstance().getService("EdgeMicroService") == null){
            return new FacadeRel150513();
        } else {
            return new FacadeEMService();
        }
    }
}
