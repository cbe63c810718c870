[{"name":"Golf","package":"com.tellevo.android.golf"},{"name":"Golf QA","package":"com.tellevo.golf.dev"}]
