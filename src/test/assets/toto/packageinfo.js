{"package":[{"domain":"http://packaged.test/app/","id":"pkg"}]}
