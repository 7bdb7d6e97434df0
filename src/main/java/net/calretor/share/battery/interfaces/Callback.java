/*
 * Three callback interfaces. Each has a success method that passes a Bundle, a single Entity, or
 * an EntityCollection together with a Bundle, and an errord method that passes the exception on
 * failure.
 */
package net.calretor.share.battery.interfaces;

import android.os.Bundle;

import net.calretor.framework.app.data.entity.Entity;
import net.calretor.framework.app.data.entity.EntityCollection;

public class Callback {

	//コールバックインターフェース
	public interface OnCallback{
		void result(Bundle result);
		void errord(Exception ex);
	}

	//コールバックインターフェース
	public interface OnCallbackEntity{
		void complete(Entity result);
		void errord(Exception ex);
	}

	//コールバックインターフェース
	public interface OnCallbackEntityList{
		void complete(EntityCollection resultList, Bundle result);
		void errord(Exception ex);
	}
}
