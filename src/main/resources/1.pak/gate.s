start:
9isdraw=2,go
4还有敌人挡路。先把他们全部打败！,2000,false
;
go:
M/2.pak
6/2.s
