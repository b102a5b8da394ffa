start:
3/1.map,/tiles.png
X/map.png,true
01,5
;
