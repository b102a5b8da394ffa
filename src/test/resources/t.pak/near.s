start:
<4,l,2,8
;
