select id, name, age from {RESOURCE.table} where {condition} order by id
