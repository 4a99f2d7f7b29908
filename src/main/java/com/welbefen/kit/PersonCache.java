/*
 * Indexes CachePerson objects in memory by person id (as a string) and by login name, behind a
 * singleton. putPerson fills both maps. While loaded is false, each getter first asks
 * PersonCacheManager to load persons from the database; markLoaded stops those loads.
 */
package com.welbefen.kit;

import android.content.Context;

import com.welbefen.kit.internal.common.bean.cache.CachePerson;

import java.util.HashMap;
import java.util.Map;

public class PersonCache{
	private static PersonCache instance = null;
	private Map<String,CachePerson> personsById;
	private Map<String,CachePerson> personsByLoginName;
	private boolean loaded = false;

	private PersonCache() {
		personsById = new HashMap<String,CachePerson>();
		personsByLoginName = new HashMap<String,CachePerson>();
	}

	public static PersonCache getInstance() {
		synchronized(PersonCache.class){
			if(instance == null){
				synchronized(PersonCache.class){
					instance = new PersonCache();

				}
			}
		}
		return instance;
	}

	/**
	 * A person with a null or empty login name is indexed by id only; a repeated id or login name
	 * replaces the earlier object.
	 */
	public void putPerson(CachePerson cachePerson) {
		personsById.put(String.valueOf(cachePerson.getPersonID()), cachePerson);
		if(cachePerson.getLogin_name() != null && !"".equals(cachePerson.getLogin_name())) {
			personsByLoginName.put(cachePerson.getLogin_name(),cachePerson);
		}
	}

	/**
	 * Turns the int id into a string to match the keys putPerson writes, so 42 looks up "42".
	 */
	public CachePerson getPerson(Context context,int personId) {
		if (!loaded) {
			PersonCacheManager.getInstance(context).loadPersonsFromDb();
		}
		return personsById.get(String.valueOf(personId));
	}

	public CachePerson getPersonById(Context context,String personId) {
		if(!loaded) {
			PersonCacheManager.getInstance(context).loadPersonsFromDb();
		}
		return personsById.get(personId);
	}

	public CachePerson getPersonByLoginName(Context context,String loginName) {
		if(!loaded) {
			PersonCacheManager.getInstance(context).loadPersonsFromDb();
		}
		return personsByLoginName.get(loginName);
	}

	public void markLoaded() {
		loaded = true;
	}
}
