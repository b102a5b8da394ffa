start:
H第一关 深处,0
3/2.map,/tiles.png
X/bg2.png,false
W/rock.png,60,200
W/rock.png,300,190
Y1,20
01,20
<6,l,10,32
<7,l,16,33
<10,l,24,24
<8,l,32,24
<9,l,42,24
4最后的敌人就在前面！,3000,true
10,放开我的伙伴！,2000
I
;
